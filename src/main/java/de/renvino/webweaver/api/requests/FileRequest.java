/*
 * Builds file transfer requests. The download and upload factories add no JSON sub-requests; they
 * carry a serverUrl and a local targetPath, which createIntent adds as EXTRA_TARGET_PATH.
 * getFileUploadUrlRequest instead queues session, "session_files" focus and get_file_upload_url.
 * The static helpers build local file names and paths under the app's files directory.
 */
package de.renvino.webweaver.api.requests;

import android.content.Context;
import android.content.Intent;

import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.api.model.ApiFile;
import de.renvino.webweaver.api.model.Message;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileRequest extends ApiRequest {

  /**
   * Stays null unless a download or upload factory sets it; createIntent adds the extra only when
   * it is set.
   */
  private String targetPath = null;


  /**
   * The generated name is saved on the message before the request is returned, so the message
   * records its local file before any download has run.
   */
  public static FileRequest downloadMessengerAttachment(Message message) {
    FileRequest fileRequest = new FileRequest();

    String fileName = createMessageFilename(message);
    File file = createMessagePath(WebWeaverApplication.getContext(), fileName);

    message.setLocalFileUrl(fileName);
    message.save();

    fileRequest.setAction("ACTION_DOWNLOAD_FILE");
    fileRequest.serverUrl = message.getImportSessionFile();
    fileRequest.targetPath = file.getPath();
    return fileRequest;
  }


  public static FileRequest uploadSessionFile(ApiFile apiFile, String path) {
    FileRequest fileRequest = new FileRequest();
    fileRequest.setAction("ACTION_UPLOAD_FILE");
    fileRequest.serverUrl = apiFile.getUploadUrl();
    fileRequest.targetPath = path;
    return fileRequest;
  }


  public static FileRequest getFileUploadUrlRequest(String fileName) {
    FileRequest fileRequest = new FileRequest();
    fileRequest.setAction("ACTION_GET_FILE_UPLOAD_URL");
    fileRequest.extraString = fileName;
    try {
      fileRequest.addSetSessionRequest();
      fileRequest.addSetFocusRequest("session_files");
      fileRequest.addGetFileUploadUrlRequest(fileName);
    } catch (JSONException e) {
      fileRequest.setRequests(new JSONArray());
      e.printStackTrace();
    }
    return fileRequest;
  }


  @Override
  protected Intent createIntent(Context context) {
    Intent intent = super.createIntent(context);
    if (targetPath != null) {
      intent.putExtra("EXTRA_TARGET_PATH", targetPath);
    }
    return intent;
  }


  @Override
  String getObject() {
    return "OBJECT_FILE";
  }


  private void addGetFileUploadUrlRequest(String name) throws JSONException {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("name", name);
    addRequest("get_file_upload_url", jsonObject);
  }


  public static String createMessageFilename(Message message) {
    String fileName = message.getFileName();
    // Characters other than letters, digits, underscore and dot are dropped, and a millisecond
    // timestamp is prefixed, so "my photo (1).jpg" becomes "<millis>_myphoto1.jpg". A null file
    // name throws NullPointerException.
    fileName = fileName.replaceAll("[^0-9a-zA-Z_.]", "");
    return System.currentTimeMillis() + "_" + fileName;
  }


  /**
   * This only builds the path under filesDir/messages; constructing a File creates no directory or
   * file.
   */
  public static File createMessagePath(Context context, String name) {
    File parentPath = new File(context.getFilesDir(), "messages");
    return new File(parentPath, name);
  }


  public static File createEmailPath(Context context, String name) {
    File parentPath = new File(context.getFilesDir(), "email");
    return new File(parentPath, name);
  }

}
