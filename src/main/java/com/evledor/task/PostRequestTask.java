/*
 * Abstract server task that turns its JSON post data into a URL-encoded form body, POSTs it, reads
 * the reply, and hands the reply to processResponse. Control runs from doInBackground through
 * doUpdate to doPostUpdate, which builds the URL via getUrl and encodePostUrl. Failures are
 * recorded through updateError and then handleDoUpdateError. The volatile postData is set once at
 * construction and cleared in cleanup, after which getPostData yields an empty object. complete
 * marks the task done, runs the subclass hook and removes the task from the app.
 */
package com.evledor.task;

import android.util.Log;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.BadResponseException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FileUtils;
import com.evledor.mobile.android.util.PWException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PostRequestTask extends ServerRequestTask {
    // the read buffer starts at, and grows in, 200K increments
    private static final int BUF_SIZE = 200 * 1024;
    /**
     * Both sizes equal BUF_SIZE, so a 450K reply (460800 bytes) grows the buffer from 204800 to
     * 409600 and then to 614400 before read returns -1 at offset 460800.
     */
    private static final int BUF_INITIAL_SIZE = BUF_SIZE;
    private static final int BUF_EXPAND_SIZE = BUF_SIZE;
    private static final String TAG = "u";
	
	private volatile JSONObject postData;
	
	public PostRequestTask(final JSONObject postData) {
		init(postData);
	}
	
	private void init(final JSONObject postData) {
		setPostData(postData);
	}
	
	private void setPostData(final JSONObject postData) {
		this.postData = postData;
	}
	
	/**
	 * Reads the whole stream into a byte array that grows by BUF_EXPAND_SIZE whenever it is filled
	 * exactly, and returns null if any exception occurs before end of stream.
	 */
	private String readStream(final InputStream stream) {
		String strResult = TAG + ".stringFromStream -- ";
		String retVal = null;
		BufferedInputStream bufInStream = null;
		
		try {
            byte[] byteArray = new byte[BUF_INITIAL_SIZE];
            int offset = 0;

			bufInStream = new BufferedInputStream(stream);

			int bytesRead = 0;
			while (true) {
				// Each read asks only for the space left after offset, so earlier bytes are never
				// overwritten.
				if((bytesRead = bufInStream.read(byteArray, offset, byteArray.length - offset)) == -1)
		            break;
				offset += bytesRead;
				
                // expand buffer if needed - new size will always be larger then previous one
                if (offset == byteArray.length) {
                    byteArray = Arrays.copyOf(byteArray, byteArray.length + BUF_EXPAND_SIZE);
                    CLogger.debugTagged(TAG, strResult + "expanding buffer, now: " + byteArray.length);
                }
			}
			
            if (bytesRead == -1) {
                // The bytes are decoded with the platform default charset, and only the first
                // offset bytes are used, so unused buffer space is not included.
                retVal = new String(byteArray, 0, offset);
            }
		} catch(final Exception exc) {
			CLogger.errorWithThrowable(TAG, strResult + "problem: " , exc);
		} finally {
			if (bufInStream != null) {
				try {
					bufInStream.close();
				}
				catch (final IOException ioExc) {
					// ignored
				}
			}
		}
		
		return retVal;
	}
	
	@Override
	protected void cleanup() {
		try {
			// Dropping the reference first means a later getPostData call returns an empty object
			// rather than the old body.
			setPostData(null);
		}
		catch (final Exception exc) {
			CLogger.errorWithThrowable(TAG, "problem in cleanup", exc);
		}
		finally {
			super.cleanup();
		}
	}

	@Override
	protected void complete() {
		try {
			// The finally block makes completeForSubclass and the removal from the app's task list
			// run after the flag is set, in that order.
			mCompleteCalled = true;
		}
		finally {
			completeForSubclass();

            EvleDorApp.removeTask(this);
		}

		CLogger.log(getClassname(), Log.DEBUG, "complete -- done");
	}
	
	@Override
	public String getClassname() {
		return TAG;
	}

	@Override
	protected String getUrl(final boolean isLiveSite) {
		return encodePostUrl(isLiveSite);
	}
	
	@Override
	public ApiResponse doUpdate() {
		return doPostUpdate();
	}

	@Override
	protected ApiResponse doInBackground(final Void arg) {
		final String strResult = getClassname() + ".doInBackground -- ";
		ApiResponse retVal = null;
		
		boolean isPostSuccessful = false;
		try {
			// isPostSuccessful is set true right after the first doUpdate, so the body runs once
			// whether or not a response came back.
			while (!isPostSuccessful) {
				retVal = doUpdate();
				
				isPostSuccessful = true;
				if (retVal != null)
					postProcess(retVal);
				else
					CLogger.error(TAG, strResult + "doUpdate's response was null! Finishing...");
			}
			
			CLogger.debugTagged(TAG, strResult + "Done");
		}
		catch (final Throwable thr) {
			// A RuntimeException rethrown by doPostUpdate lands here, leaving retVal null, so the
			// finally block substitutes an empty ApiResponse.
			CLogger.logWithPriority(TAG, Log.ERROR, strResult + "problem: ", thr);
		}
		finally {
		    // Callers therefore never receive null from this method.
		    if (retVal == null)
		        retVal = new ApiResponse();
		}
		
		return retVal;
	}
	
	public ApiResponse doPostUpdate() {
		final String strResult = TAG + ".doPostUpdate[" + getClassname() + "] -- ";
		
		// Reset so a failed attempt never leaves the code from an earlier request visible.
		mResponseCode = -1;
		final ApiResponse retVal = makeInitialRequestResult();
		final String url;
		final JSONObject postBody = getPostData();
		if (postBody == null) {
			CLogger.log(TAG, Log.ERROR, strResult + "No 'POST' json to send! Exiting...");
			return retVal;
		}

		URL dataUrl = null;
		HttpURLConnection urlConnection = null;
		InputStream inStream = null;
		
		try {
			if(Thread.interrupted())
				throw new InterruptedException();

			final StringBuilder bodyBuilder = new StringBuilder();
			try {
				// Keys are emitted in the order names() returns them; for example {"a":"x
				// y","b":2} becomes a=x+y&b=2, because URLEncoder turns spaces into '+'.
				final JSONArray array = postBody.names();
				final int numJsonTokens = (array == null ? 0 : array.length());
				for (int i = 0; i < numJsonTokens; i++) {
					if (bodyBuilder.length() != 0) // add delim if not first
						bodyBuilder.append('&');
					
					final String jsonKeyAtI = array.getString(i);
					if (jsonKeyAtI != null) {
						// Non-string values are sent as their toString form, so nested objects or
						// arrays go out as JSON text.
						final String jsonValueAtI = postBody.get(jsonKeyAtI).toString();
						bodyBuilder.append(URLEncoder.encode(jsonKeyAtI, "UTF-8")).append('=').append(URLEncoder.encode(jsonValueAtI, "UTF-8"));
					}
				}
			}
			catch (final Exception exc) {
				CLogger.logWithPriority(TAG, Log.ERROR, strResult + "problem generating 'postData", exc);
				// A failure while building the body returns the initial result without calling
				// updateError or handleDoUpdateError.
				return retVal;
			}

			final byte[] postData = bodyBuilder.toString().getBytes("UTF-8");

			final SettingsStore store = SettingsStore.getInstance();
			// Content-Length must be the UTF-8 byte count, not the string length, since multi-byte
			// characters make them differ.
			final int postDataLength = postData.length;
			url = getUrl(store.isLiveSite());
			
			// encodePostUrl returns null when the full URL cannot be built, which ends up here as
			// a PWException.
			if ((url == null) || (url.length() == 0))
				throw new PWException("Unable to compute data url");
				
			dataUrl = new URL(url);
			
			addUserAgent();
	
			// Interruption is checked before opening the connection and again after the reply is
			// processed, so a cancelled task stops at those points.
			if(Thread.interrupted())
				throw new InterruptedException();
			
			urlConnection = (HttpURLConnection) dataUrl.openConnection();
			addTimeouts(urlConnection);
			urlConnection.setUseCaches(false);
			
			addSessionId(urlConnection);

			addAuthorization(urlConnection, strResult);
			
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");	
			urlConnection.setRequestProperty("Content-Length", String.valueOf(postDataLength));
			urlConnection.setDoOutput(true);

			// Writing the body must come after every request property is set, because the
			// connection is committed once output starts.
			urlConnection.getOutputStream().write(postData);

			mResponseCode = urlConnection.getResponseCode();
			retVal.setResponseCode(mResponseCode);
			
			boolean resultOK = (HttpURLConnection.HTTP_OK == mResponseCode ? true : false);
			boolean resultUnauthorized = (HttpURLConnection.HTTP_UNAUTHORIZED == mResponseCode ? true : false);
			
			// Only 200 and 401 go on to reading a reply; any other code becomes a
			// BadResponseException, caught below and passed to updateError.
			if (!resultOK && !resultUnauthorized) {
				CLogger.log(TAG, Log.ERROR, strResult + "Unexpected result code was: " + mResponseCode);
				throw new BadResponseException("Cannot connect to AcmeForecast. ");
			}
			else if (resultUnauthorized) {
				CLogger.log(TAG, Log.ERROR, strResult + "Not authorized");
			}
				
			CLogger.isLoggingEnabled();
			
			// A 401 reply body is on the error stream, so reading getInputStream there would throw
			// instead.
			inStream = (resultUnauthorized ? urlConnection.getErrorStream() : urlConnection.getInputStream());
			
			String reply = null;
			if(inStream != null)
			{
	            long readReplyStartTime = System.currentTimeMillis();
				try
	            {
					reply = readStream(inStream);
					readReplyStartTime = System.currentTimeMillis() - readReplyStartTime;
					CLogger.debugTagged(TAG, strResult + "reading reply size [" + reply.length() + "] took (ms): " + readReplyStartTime);
	            }
	            catch(final Throwable thr)
	            {
	            	CLogger.infoWithThrowable(TAG, "problem reading reply", thr);
	            }
			}
			else
			{
				CLogger.debugTagged(TAG, strResult +"input stream was null!");
			}
			
			//get and process response from server:
			saveCookies(urlConnection);
			
			processResponse(reply, retVal);
			
			if(reply == null)
			{
				CLogger.info(TAG,strResult+"No reply!?!");
			}
			
			if(Thread.interrupted())
				throw new InterruptedException();

		} 
		catch (final RuntimeException rtExc) {
		    updateError(getClassname() + " -- runtime exception in doUpdate");
		    
            CLogger.errorWithThrowable(TAG, "RuntimeException", rtExc);

		    // Rethrown after recording the error, so handleDoUpdateError is skipped for runtime
		    // exceptions.
		    throw rtExc;
		}
		catch (final SocketTimeoutException soExc) {
			CLogger.errorWithThrowable(TAG, "NetworkTimeout", soExc);
			updateError(soExc.getMessage());
		}
        catch (final InterruptedException interruptedException) 
        {
				CLogger.errorWithThrowable(TAG, "InterruptedException", interruptedException);	
				updateError("InterruptedException");
				
				// Restores the interrupt flag that Thread.interrupted() cleared, so callers can
				// still see the cancellation.
				Thread.currentThread().interrupt();
				
        }
        catch (final BadResponseException exc) {
			CLogger.errorWithThrowable(TAG, "BadResponseException", exc);
			updateError(exc.getMessage());
		} catch (final UnknownHostException unknownHostException) {
			CLogger.errorWithThrowable(TAG, "UnknownHostException: (networking down?)", unknownHostException);
			updateError(unknownHostException.getMessage());
		} catch (final IOException ioExc) {
			final String strIdentifier = ioExc.getClass().getSimpleName() + "(IOException)";
			CLogger.errorWithThrowable(TAG, strIdentifier, ioExc);
			updateError(ioExc.getMessage());
		} catch (final PWException exc) {
			CLogger.errorWithThrowable(TAG, "PWException", exc);
			updateError(exc.getMessage());
		} catch (final Exception exc) {
			CLogger.errorWithThrowable(TAG, "Exception", exc);
			updateError(exc.getMessage());
		} catch (final Throwable thr) {
			CLogger.errorWithThrowable(TAG, "Throwable", thr);

			updateError(thr.getMessage());
		} finally {
			// Runs on every path after the try begins, including the rethrow, so the stream and
			// connection are released.
			FileUtils.closeQuietly(inStream);

			if (urlConnection != null)
				urlConnection.disconnect();
		}

		// Reached after a success or a caught failure; the updateError calls above feed whatever
		// this method reports.
		handleDoUpdateError(retVal);
		
		return retVal;
	}
	
	/**
	 * Builds the full POST URL from a fixed relative path for the live or non-live site and
	 * returns null if AppUtils fails.
	 */
	protected String encodePostUrl(final boolean isLiveSite) {
		final String strResult = getClassname() + ".encodePOSTUrl -- ";
		String retVal = "/smartPhone/data/";
		
        try {
        	retVal = AppUtils.makeFullUrl(retVal, isLiveSite);
        }
        catch(final Exception exc) {
            CLogger.unconditionalInfoWithThrowable(TAG, strResult + "problem: " ,exc);
            retVal = null;
        }

        return retVal;
	}
	
	protected JSONObject getPostData() {
		// Substituting an empty object means doPostUpdate then sends an empty form body instead of
		// stopping at its null check.
		if (postData == null)
			return new JSONObject();
		
		return postData;
	}
}
