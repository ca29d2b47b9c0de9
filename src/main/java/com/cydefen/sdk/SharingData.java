package com.cydefen.sdk;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharingData {
	private static final String TAG = "SharingData";
	
	private static final String keyCaption = "caption_text";
    private static final String keyLinkText = "link_text";
    private static final String keyNotificationText = "notification_text";
    private static final String keyIntent = "intent";
    private static final String keyParameters = "parameters";
    private static final String keyDisplayTarget = "display_target";
    private static final String keyRecipients = "recipients";

    private static final String keyAttachment = "attachment";
    private static final String keyMain = "main";
    private static final String keyThumb = "thumbnail";

    private static final String keyMime = "mime";
    private static final String keyUri = "url";


    /**
     * Text fields default to the empty string, which the JSON step treats as unset; only the
     * display target starts with a value.
     */
    private String displayTarget = "my_feed";
    private String caption = "";
	private String linkText = "";
	private String notificationText = "";
	private String intent = "";
	private String attachMime = "";
	private Uri attachUri;
	private String attachThumbnailMime = "";
	private Uri attachThumbnailUri;
	/**
	 * Adding a key that is already present replaces its earlier value. The map is always written,
	 * as an empty object when no parameter was added.
	 */
	private Map<String, String> userParameters = new HashMap<String,String>();
	
	public SharingData() {
	}
	
	public SharingData(String displayTarget) {
		this.displayTarget = displayTarget;
	}
	
	public void setDisplayTarget(String displayTarget) {
		this.displayTarget = displayTarget;
	}
	
	public void setCaption(String caption) {
		this.caption = caption;
	}
	
	public void setLinkText(String linkText) {
		this.linkText = linkText;
	}
	
	public void setNotificationText(String notificationText) {
		this.notificationText = notificationText;
	}
	
	public void setIntent(String intent) {
		this.intent = intent;
	}
	
	public void setMedia(Uri attachUri, String attachMime) {
		// Passes a null thumbnail, so no thumbnail entry is written.
		setMedia(attachUri, attachMime, null, "");
	}
	
	public void setMedia(Uri attachUri, String attachMime, Uri attachThumbnailUri, String attachThumbnailMime) {
		this.attachUri = attachUri;
		this.attachMime = attachMime;
		this.attachThumbnailUri = attachThumbnailUri;
		this.attachThumbnailMime = attachThumbnailMime;
	}
	
	public void addUserParameter(String key, String value) {
		userParameters.put(key, value);
	}
	
	/**
	 * Package-private. Each text field is written only when TextUtils.isEmpty is false for it, so
	 * both null and "" leave the key out.
	 */
	String toJSONStringWithRecipients(Context context, List<String> recipients) {
		JSONObject result = new JSONObject();
        try {
        	if (!TextUtils.isEmpty(displayTarget)) {
        		result.put(keyDisplayTarget, displayTarget);
			}
    		if (!TextUtils.isEmpty(caption)) {
    			result.put(keyCaption, caption);
    		}
    		if (!TextUtils.isEmpty(linkText)) {
                result.put(keyLinkText, linkText);
    		}
            if (!TextUtils.isEmpty(notificationText)) {
                result.put(keyNotificationText, notificationText);    
            }
    		if (!TextUtils.isEmpty(intent)) {
    			result.put(keyIntent, intent);
    		}
            if (attachUri != null) {
            	{
                    Uri uri = contentUriToFileUri(context, attachUri);
                    if (uri == null) {
                    	Log.e(TAG, "Cannot obtain file path for URI " + attachUri);
                    	// If the main attachment's path cannot be resolved, the whole method
                    	// returns null rather than JSON without the attachment.
                    	return null;
                    	
                    }
                    JSONObject main = new JSONObject();
                    main.put(keyMime, attachMime);
                    main.put(keyUri, uri.toString());
                    JSONObject att = new JSONObject();
                    att.put(keyMain, main);
                    if (attachThumbnailUri != null) {
                        uri = contentUriToFileUri(context, attachThumbnailUri);
                        if (uri == null) {
                        	Log.e(TAG, "Cannot obtain file path for URI " + attachThumbnailUri);
                        	// The same rule holds for the thumbnail: an unresolvable thumbnail URI
                        	// also makes the result null.
                        	return null;
                        	
                        }
                        JSONObject thumb = new JSONObject();
                        thumb.put(keyMime, attachThumbnailMime);
                        thumb.put(keyUri, uri.toString());
                        att.put(keyThumb, thumb);
                    }
                    result.put(keyAttachment, att);
                }
			}
            result.put(keyParameters, new JSONObject(userParameters));
            // Recipients are added only when the list is non-null and non-empty; otherwise the key
            // is absent.
            if (recipients != null && !recipients.isEmpty()) {
            	JSONArray arr = new JSONArray(recipients);
            	result.put(keyRecipients, arr);
            	
            }
            
        } catch (JSONException e) {
        	// On a JSONException, the keys put so far are still returned as a string, not null.
        	Log.e(TAG, "Exception : " + e);
        }
        Log.d(TAG, "json object is :" + result.toString());
        return result.toString();
	}
	
    private Uri contentUriToFileUri(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            String path = getPathForContentUri(context, uri);
            return path == null ? null : Uri.parse("file://" + path);
        }
        return uri;
    }
    
    private static String getPathForContentUri(Context context, Uri contentUri) {
        final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        final boolean isDocumentUri = (isExternalStorageDocument(contentUri) || isDownloadsDocument(contentUri) || isMediaDocument(contentUri));
        // On KitKat and later, URIs from the three known document providers are resolved from
        // their document id. Every other URI, and any URI on older versions, goes to the plain
        // content or file handling below.
        if (isKitKat && isDocumentUri) {
            final String docId = getDocumentId(contentUri);
            if (isExternalStorageDocument(contentUri)) {
                // External storage ids have the form type:relative path. For example,
                // primary:DCIM/a.jpg gives the external storage directory plus /DCIM/a.jpg. Ids
                // with any other type fall through to null.
                final String[] split = docId.split(":");
                final String type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(contentUri)) {
                // Recent platform versions give "raw:" followed by the path, or ids that are not
                // numbers and have no path.
                if (docId.startsWith("raw:")) {
                    return docId.substring("raw:".length());
                }
                // After the raw: check, only all-digit ids are looked up. An id of 42 is appended
                // to the public downloads URI, and that row's _data column is queried.
                if (!TextUtils.isDigitsOnly(docId)) {
                    return null;
                }
                final Uri dContentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                return getDataColumn(context, dContentUri, null, null);
            } else if (isMediaDocument(contentUri)) {
                // Media ids have the same type:id form; for example, image:42 queries the image
                // table for the row whose _ID is 42.
                final String[] split = docId.split(":");
                final String type = split[0];
                Uri mediaContentUri = null;
                if ("image".equals(type)) {
                    mediaContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    mediaContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    mediaContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    // other documents have no media table to look the path up in
                    return null;
                }
                final String selection = MediaStore.MediaColumns._ID + "=?";
                final String[] selectionArgs = new String[] {
                  split[1]
                };
                return getDataColumn(context, mediaContentUri, selection, selectionArgs);
            }
        } else {
            // For non-document URIs, a content URI is queried for its _data column directly, and a
            // file URI already carries its path.
            if ("content".equalsIgnoreCase(contentUri.getScheme())) {
                return getDataColumn(context, contentUri, null, null);
            }
            if ("file".equalsIgnoreCase(contentUri.getScheme())) {
                return contentUri.getPath();
            }    
        }
        return null;
    }

    private static String getDocumentId(Uri contentUri) {
        // The document id is taken as the last decoded path segment of the URI.
        final List<String> paths = contentUri.getPathSegments();
        return paths.get(paths.size() - 1);
    }
        
    /**
     * Returns the _data column of the first matching row, or null when the query gives no cursor
     * or no rows.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selArgs) {
        String path = null;
        final String colName = "_data";
        final String[] projection = {
            colName
        };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selArgs,null);
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws if the provider has no _data column; the finally
                // block still closes the cursor in that case.
                final int colIndex = cursor.getColumnIndexOrThrow(colName);
                path = cursor.getString(colIndex);
                Log.d(TAG, "getDataColumn: returning path: " + path);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }
        
    /**
     * These provider checks compare the URI authority exactly, so a URI with no authority matches
     * none of them.
     */
    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }
        
    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }
        
    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
