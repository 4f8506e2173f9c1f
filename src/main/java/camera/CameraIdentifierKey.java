package camera;

import androidx.camera.core.CameraIdentifier;

/**
 * Key identifying a camera together with the hash of its lifecycle owner.
 */
final class CameraIdentifierKey extends CameraKeys.Key {

    /**
     * Creates a key for identifying a camera.
     *
     * @param lifecycleOwnerHash The hash code of the associated lifecycle owner.
     * @param cameraIdentifier   The ID used to identify a camera.
     */
    CameraIdentifierKey(int lifecycleOwnerHash, CameraIdentifier cameraIdentifier) {
        super();
        this.lifecycleOwnerHash = lifecycleOwnerHash;
        // Rejected here because equals, hashCode and toString all use it.
        if (cameraIdentifier == null) {
            throw new NullPointerException("Null cameraIdentifier");
        }
        this.cameraIdentifier = cameraIdentifier;
    }

    private final int lifecycleOwnerHash;
    private final CameraIdentifier cameraIdentifier;

    @Override
    public CameraIdentifier getCameraIdentifier() {
        return cameraIdentifier;
    }

    @Override
    public int getLifecycleOwnerHash() {
        return lifecycleOwnerHash;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any CameraKeys.Key, so keys of other subclasses with the same hash and
        // identifier compare equal.
        if (o instanceof CameraKeys.Key) {
            CameraKeys.Key that = (CameraKeys.Key) o;
            return this.lifecycleOwnerHash == that.getLifecycleOwnerHash()
                    && this.cameraIdentifier.equals(that.getCameraIdentifier());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes the same two fields that equals compares, multiplying by 1000003 before each xor,
        // so equal keys hash alike.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= lifecycleOwnerHash;
        h$ *= 1000003;
        h$ ^= cameraIdentifier.hashCode();
        return h$;
    }

    @Override
    public String toString() {
        return "Key{"
                + "lifecycleOwnerHash=" + lifecycleOwnerHash + ", "
                + "cameraIdentifier=" + cameraIdentifier
                + "}";
    }

}
