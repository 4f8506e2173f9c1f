/*
 * Declares accessors for a serializable type's name, kind, annotations, nullability, inline flag
 * and indexed elements; each element's descriptor is itself a Schema, so structures can nest.
 * DefaultImpls provides static fallbacks that take the instance as $this: an empty annotation
 * list, and false for both nullable and inline.
 */
package schema;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlinx.serialization.descriptors.SerialKind;

// Describes the structure of a serializable type and its elements.
public interface Schema {
    String getSerialName();
    SerialKind getKind();
    List getAnnotations();
    int getElementsCount();
    String getElementName(int index);
    int getElementIndex(String name);
    List getElementAnnotations(int index);
    Schema getElementDescriptor(int index);
    boolean isNullable();
    boolean isInline();
    boolean isElementOptional(int index);

    /* Defaults */
    abstract class DefaultImpls
    {
        public static List emptyAnnotations(Schema $this)
        {
            return CollectionsKt.emptyList();
        }

        public static boolean defaultIsNullable(Schema $this)
        {
            return false;
        }

        public static boolean defaultIsInline(Schema $this)
        {
            return false;
        }
    }
}
