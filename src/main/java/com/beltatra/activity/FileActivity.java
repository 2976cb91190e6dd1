/*
 * Shows one file with buttons to preview, open or download, forward, share and delete it. onCreate
 * picks a mode from the intent extras: a stored message found by uuid, a file known by md5, a
 * remote URL, or a local path in FILE_NAME. The first three fill the message field and the last
 * fills localFile. updateButtons derives the action buttons and the open button's label from that
 * state, and runs again after each action and in onResume. Downloads go through DownloadManager,
 * whose callbacks drive the progress bar; forwarding goes through UserPickerActivity and
 * onActivityResult, which sends the file to the chosen user or team and opens that chat.
 */
package com.beltatra.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltatra.api.LoginInformation;
import com.beltatra.api.MessageManager;
import com.beltatra.api.OnlineUserManager;
import com.beltatra.app.IMClientApplication;
import com.beltatra.db.MessageDao;
import com.beltatra.message.EventNames;
import com.beltatra.message.Message2;
import com.beltatra.message.ManifestMeta;
import com.beltatra.message.TeamInfo;
import com.beltatra.message.User;
import com.beltatra.util.FileOpener;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.DownloadManager;
import com.beltatra.utils.FileUtils;
import com.beltatra.utils.Md5;
import com.beltatra.utils.views.ColorImageView;
import com.beltatra.utils.views.RoundProgressBar;
import com.beltatra.view.LoadingDialog;
import com.beltatra.view.UserPickerToolbar;

import java.io.File;
import java.net.URLEncoder;

import vos.hs.R;

public class FileActivity extends BaseActivity implements OnClickListener {

  @Override
  protected final void onBroadcastReceived(final Intent intent) {
  }

  @Override
  protected final void configureFilter(final IntentFilter intentFilter) {
  }
  
  /**
   * Set only in URL mode. When non-null it is the preview source and the download URL, and
   * forwarding goes through sendFile.
   */
  private String fileUrl = null;
  private Message2 message;
  /**
   * True in md5 and URL modes. It makes buildFileName add an md5 tag to the name instead of
   * searching for a free numbered name.
   */
  private boolean fromMessage = false;
  
  private ImageView fileTypeImage;
  private TextView fileNameText;
  private TextView fileSizeText;
  
  private Button previewButton;

  
  private Button openFileButton;
  private Button sendToButton;
  private Button shareButton;
  private Button deleteButton;
  private RoundProgressBar progressBar;
  private ColorImageView chatBackButton;
  private Button backButton;
  
  /**
   * Non-null only in local-path mode; most branches test it before touching message, which can be
   * null in that mode.
   */
  private File localFile;
  
  /**
   * Shared by overlapping sendFile calls; pendingTasks counts unfinished hash jobs so the dialog
   * closes only when the last one ends.
   */
  private Dialog progressDialog;
  private int pendingTasks;
  
  public static final int ACTIVITY_REQUEST_CODE_SEND_MESSAGE_TO = 1;

  // input:
  public static final String FILE_URL = "fileUrl";
  public static final String FILE_NAME = "fileName";
  public static final String FILE_MESSAGE_UUID = "fileMessageUUID";
  public static final String FILE_MD5 = "fileMD5";
  public static final String FILE_SIZE = "fileSize";

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // Assigned before super.onCreate runs.
    bindService = false;
    
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_file);
    chatBackButton = (ColorImageView) findViewById(R.id.button_chat_back);
    chatBackButton.setOnClickListener(this);
    chatBackButton.setTinColor(getResources().getColor(R.color.title_text_color));
    backButton = (Button) findViewById(R.id.button_back);
    backButton.setOnClickListener(this);
    progressBar = (RoundProgressBar) findViewById(R.id.progress_file_download);
    progressBar.setCircleColor(Color.TRANSPARENT);
    progressBar.setCircleProgressColor(getResources().getColor(R.color.tin_color));
    progressBar.setRoundWidth(DisplayUtils.dpToPx(getBaseContext(), 3.0f));
    progressBar.setVisibility(View.GONE);
    fileTypeImage = (ImageView) findViewById(R.id.image_file_type);
    fileNameText = (TextView) findViewById(R.id.text_file_name);
    fileSizeText = (TextView)this.findViewById(R.id.text_file_size);
    previewButton = (Button) this.findViewById(R.id.button_preview);
    openFileButton = (Button) this.findViewById(R.id.button_open_file);
    sendToButton = (Button) this.findViewById(R.id.button_send_to);
    shareButton = (Button) this.findViewById(R.id.button_share);
    deleteButton = (Button) this.findViewById(R.id.button_delete_file);
    previewButton.setOnClickListener(this);
    openFileButton.setOnClickListener(this);
    sendToButton.setOnClickListener(this);
    deleteButton.setOnClickListener(this);
    shareButton.setOnClickListener(this);
    
    getApplication();
    // Uuid mode: the message and its file info come from MessageDao.
    if(getIntent().hasExtra(FILE_MESSAGE_UUID)) {
      MessageDao dao = MessageDao.getInstance();
      message = dao.getMessageByUuid(getIntent().getStringExtra(FILE_MESSAGE_UUID));
      fileTypeImage.setImageResource(ManifestMeta.getMimeIconRes(message.getFileInfo().name));
      fileNameText.setText(message.getFileInfo().name);
      fileSizeText.setText(FileUtils.formatSize(message.getFileInfo().size));
      updateButtons();
    }
    // Md5 mode builds a fresh Message2 from the extras. This is an if, not an else-if, so it
    // replaces a message loaded in uuid mode when both extras are present.
    if(getIntent().hasExtra(FILE_MD5)) {
    	message = new Message2();
    	message.fileInfo = message.new FileInfo(getIntent().getStringExtra(FILE_NAME),
    			getIntent().getLongExtra(FILE_SIZE, 0),
    			getIntent().getStringExtra(FILE_MD5));
    	// buildFileName(true) returns the name without storing it, so filePath is assigned here.
    	message.filePath = buildFileName(true);
    	this.fromMessage = true;
    	fileTypeImage.setImageResource(ManifestMeta.getMimeIconRes(message.getFileInfo().name));
        fileNameText.setText(message.getFileInfo().name);
        fileSizeText.setText(FileUtils.formatSize(message.getFileInfo().size));
        updateButtons();
    } else if(getIntent().hasExtra(FILE_URL)) {
      fileUrl = getIntent().getStringExtra(FILE_URL);
      message = new Message2();
      message.fileInfo = message.new FileInfo(getIntent().getStringExtra(FILE_NAME),
          getIntent().getLongExtra(FILE_SIZE, 0),
          Md5.ofString(fileUrl));
      this.fromMessage = true;
      message.filePath = buildFileName(this.fromMessage);
      fileTypeImage.setImageResource(ManifestMeta.getMimeIconRes(message.getFileInfo().name));
      fileNameText.setText(message.getFileInfo().name);
      fileSizeText.setText(FileUtils.formatSize(message.getFileInfo().size));
      // FILE_SIZE defaults to 0 when missing, and a size of 0 hides the size text.
      fileSizeText.setVisibility(message.getFileInfo().size > 0 ? View.VISIBLE : View.INVISIBLE);
      updateButtons();
    } else if(getIntent().hasExtra(FILE_NAME)) {
      localFile = new File(getIntent().getStringExtra(FILE_NAME));
      fileTypeImage.setImageResource(ManifestMeta.getMimeIconRes(localFile.getAbsolutePath()));
      fileNameText.setText(FileUtils.getFileName(localFile.getAbsolutePath()));
      fileSizeText.setText(FileUtils.formatSize(localFile.length()));
      updateButtons();
    }
  }

  private void updateButtons()
  {
    String fname = fileNameText.getText().toString();
    String ext = FileUtils.getExtension(fname);
    IMClientApplication app = (IMClientApplication) getApplication();
    // Preview needs a configured filePreviewUrl, a message, and an extension listed in
    // viewOfficeExtension.
    if (app.getLoginInformation().filePreviewUrl != null && app.getLoginInformation().filePreviewUrl.length() > 0 && message != null)
    {
      LoginInformation login = app.getLoginInformation();
      // Drops the extension's leading character (the dot) so it can match list entries.
      if (ext.length() > 0) ext = ext.substring(1);
      // Commas around both sides match only whole entries. For example, with ",doc,xls," the
      // extension "doc" matches as ",doc,", but "oc" does not.
      if (("," + login.viewOfficeExtension + ",").contains("," + ext + ","))
      {
        this.previewButton.setVisibility(View.VISIBLE);
      }
      else
      {
        this.previewButton.setVisibility(View.GONE);
      }
    }
    else
    {
      this.previewButton.setVisibility(View.GONE);
    }
    
    // A local file is already on disk, so every action is offered.
    if (localFile != null) {
      openFileButton.setText(getString(R.string.open_file));
      sendToButton.setVisibility(View.VISIBLE);
      shareButton.setVisibility(View.VISIBLE);
      progressBar.setVisibility(View.INVISIBLE);
      deleteButton.setVisibility(View.VISIBLE);
    } else {
      // While isFileInCache holds, the open button acts as a cancel button (see onClick), and the
      // other actions stay hidden.
      if (message.isFileInCache()) {
        openFileButton.setText(getString(R.string.cancel_download_file));
        deleteButton.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
        sendToButton.setVisibility(View.GONE);
      } else {
        // The file is ready. Delete is hidden when the local file's absolute path equals filePath
        // itself.
        if (message.isFileDownloadable()) {
          openFileButton.setText(getString(R.string.open_file));
          sendToButton.setVisibility(View.VISIBLE);
          shareButton.setVisibility(View.VISIBLE);
          progressBar.setVisibility(View.INVISIBLE);
          if (message.getLocalFile().getAbsolutePath().equals(message.getFilePath()))
            deleteButton.setVisibility(View.GONE);
          else
            deleteButton.setVisibility(View.VISIBLE);
        } else {
          // Not on disk yet: only the download action remains.
          openFileButton.setText(getString(R.string.download_file));
          sendToButton.setVisibility(View.GONE);
          deleteButton.setVisibility(View.GONE);
          shareButton.setVisibility(View.GONE);
          progressBar.setVisibility(View.INVISIBLE);
        }
      }
    }
  }
  
  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Buttons are derived again after returning to this screen, for example once a download or a
    // delete elsewhere has changed the file's state.
    updateButtons();
  }
  
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
    if (resultCode == RESULT_OK) {
      if (requestCode == ACTIVITY_REQUEST_CODE_SEND_MESSAGE_TO) {
        
        getApplication();
        
        // The first picked object. The checks below treat a Long as a user id and a TeamInfo as a
        // team.
        final Object target = UserPickerToolbar.getObjects().get(0);
        
        // In URL mode the stored md5 is the hash of the URL, so the downloaded file is hashed
        // afresh through sendFile.
        if(fileUrl != null) {
          sendFile((localFile != null ? localFile : message.getLocalFile()).getAbsolutePath(), target);
        }
        else if (localFile == null)
        {
          // Message modes reuse the stored md5 and send at once, without hashing.
          if (target instanceof Long)
          {
        	  
              getApplication();
              IMClientApplication.getOnlineUserManager();
              User user = OnlineUserManager.getContactById((long) target, true, true);

              IMClientApplication.getMessageService().sendFileMessage(Message2.ChatType.USER_MESSAGE, user.id,
                message.getFileInfo().md5, message.getLocalFile());
            ChatActivity.startChat(this, user);

          }
          else if (target instanceof TeamInfo)
          {
            IMClientApplication.getMessageService().sendFileMessage(Message2.ChatType.TEAM_MESSAGE, ((TeamInfo) target).getId(),
              message.getFileInfo().md5, message.getLocalFile());
            ChatActivity.startChat(this, (TeamInfo) target);
          } // end if

          // Only this path finishes the screen; the sendFile paths leave it open.
          finish();
        }
        else
        {
          sendFile(localFile.getAbsolutePath(), target);

        }
      }
    }
  }
  
  /**
   * Hashes the file at path in the background and then sends it to target. A User or Long goes to
   * a user chat and a TeamInfo to a team chat.
   */
  private void sendFile(final String path, final Object target) {

    if (progressDialog == null)
    {
      progressDialog = LoadingDialog.create(this, null);
    }

    // A dialog that is no longer showing means any earlier count is stale, so it restarts at 0.
    if (!progressDialog.isShowing())
    {
      pendingTasks = 0;
    }

    if (pendingTasks == 0)
    {
      progressDialog.show();
    }

    pendingTasks++;

    new AsyncTask()
    {
      File file = null;
      String md5 = null;

      // Runs off the main thread. md5 stays null when path is not a regular file, and then nothing
      // is sent.
      protected final Object doInBackground(Object[] params)
      {
        file = new File(path);
        if (file != null && file.isFile())
        {
          md5 = Md5.ofFile(path);
        }
        return null;
      }

      // Runs on the main thread, so it can start the chat activity and touch the dialog.
      protected final void onPostExecute(Object result)
      {
        if (file != null && md5 != null)
        {
          getApplication();
          if (target instanceof User || target instanceof Long) {
            User user = target instanceof Long ? OnlineUserManager.getContactById((long) target, true, true) : (User) target;
            IMClientApplication.getMessageService().sendFileMessage(Message2.ChatType.USER_MESSAGE, user.id, md5, file);
            ChatActivity.startChat(FileActivity.this, user);
          }
          else if (target instanceof TeamInfo) {
            IMClientApplication.getMessageService().sendFileMessage(Message2.ChatType.TEAM_MESSAGE, ((TeamInfo) target).getId(), md5, file);
            ChatActivity.startChat(FileActivity.this, (TeamInfo) target);
          }
        }
        // Counts down whether or not the send happened, so a failed hash still lets the dialog
        // close.
        pendingTasks--;
        if (pendingTasks == 0) {
          progressDialog.dismiss();
        }
      }

    }.execute();

  }

  @Override
  public void onClick(final View view) {
	// These checks are not an else-if chain; each compares against a different view, so at most
	// one of them matches.
	if (view == this.backButton || view == chatBackButton) {
		this.finish();
	}
	
    if (view == this.previewButton) {
    	IMClientApplication application = (IMClientApplication)this.getApplication();
    	String url;
    	// Fills the {src} and {filename} placeholders of the preview URL template with URL-encoded
    	// values.
    	if (this.fileUrl != null) {
    		url = application.getLoginInformation().filePreviewUrl.replace(
        		"{src}", URLEncoder.encode(this.fileUrl)).replace(
        				"{filename}", URLEncoder.encode(this.message.getFileInfo().name));
    	} else {
            // Without a fileUrl, the source is the upload URL built from the file's md5.
            url = application.getLoginInformation().filePreviewUrl.replace(
            		"{src}", URLEncoder.encode(application.getLoginInformation().buildPhotoUploadUrl(this.message.getFileInfo().md5))).replace(
            				"{filename}", URLEncoder.encode(this.message.getFileInfo().name));
    	}
    	XWalkLauncher.open(this, null, url, "", this.message.getFileInfo().name, false, false);
    }
    if (view == sendToButton)
    {
      // The result comes back to onActivityResult under ACTIVITY_REQUEST_CODE_SEND_MESSAGE_TO.
      UserPickerActivity
        .startForResult(this, ACTIVITY_REQUEST_CODE_SEND_MESSAGE_TO, null, false, true, true, false, 1, 1, null);
    }
    if (view == shareButton)
    {
      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("*/*");
      sendIntent.putExtra(Intent.EXTRA_STREAM,
        Uri.fromFile(localFile != null ? localFile : message.getLocalFile()));
      startActivity(Intent.createChooser(sendIntent, getString(R.string.share_local_file)));
    }

    if (view == deleteButton)
    {
      AlertDialog alertDialog = new AlertDialog.Builder(this).create();
      alertDialog.setTitle(getResources().getString(R.string.title_hint));
      alertDialog.setMessage(getResources().getString(R.string.confirm_delete_local_file));
      alertDialog.setCancelable(false);
      alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
        getResources().getString(R.string.button_ok),
        new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(final DialogInterface dialog, final int which)
          {
            // The file chosen here is the same one the share and open actions use.
            File fileToDelete = localFile != null ? localFile : message.getLocalFile();
            if (fileToDelete != null && fileToDelete.exists())
            {
              // statusVersion is bumped before the delete, so it changes even when the delete
              // fails; only a success shows a toast.
              MessageManager.getInstance().statusVersion = MessageManager.getInstance().statusVersion + 1;
              boolean deleted = fileToDelete.delete();
              if (deleted)
                Toast.makeText(FileActivity.this,
                  getString(R.string.success_delete_local_file), Toast.LENGTH_SHORT).show();
            }
            // In local mode nothing is left to show, so the screen exits; otherwise the buttons
            // are refreshed and offer the download again.
            if (localFile != null) {
              exitActivity();                
            } else {
              updateButtons();
            }
          }
        });
      alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
        getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(final DialogInterface dialog, final int which)
          {
          }
        });
      alertDialog.setIcon(android.R.drawable.ic_dialog_info);
      alertDialog.show();
    }
    if (view == openFileButton) {
      if (localFile != null) {
        boolean ok = FileOpener.open(this, localFile);
        if(!ok) {
        	Toast.makeText(FileActivity.this, getString(R.string.open_file_fail), Toast.LENGTH_SHORT).show();
        }
      } else {
        if (message.isFileInCache()) {
          DownloadManager dm = DownloadManager.getInstance();
          // The same md5 + filePath string is used to look up the task in dm.tasks.
          String key = message.getFileInfo().md5 + message.getFilePath();
          if (dm.tasks.containsKey(key)) {
            DownloadManager.Startable t = dm.tasks.get(key);
            // The task is taken out of the map before it is marked cancelled and interrupted.
            dm.tasks.remove(key);
            DownloadManager.Startable.markCancelled(t);
            t.interrupt();
          }
          updateButtons();
          
        } else {
          if (!message.isFileDownloadable()) {
        	// The name is computed at click time. In uuid mode (fromMessage false) buildFileName
        	// also stores the numbered name in message.filePath.
        	final String fileName = this.buildFileName(this.fromMessage);
        	DownloadManager.getInstance().download(message.getFileInfo().md5, fileName, DownloadManager.DownloadType.FILE,
              new DownloadManager.DownloadCallback() {
                @Override
                public final String getUrl() {
                  // Besides returning the URL, this resets the progress bar and shows it before
                  // the download begins.
                  progressBar.setProgress(0);
                  progressBar.setVisibility(View.VISIBLE);
                  updateButtons();
                  if (fileUrl == null) {
                    return LoginInformation.getInstance().buildPhotoUploadUrl(message.getFileInfo().md5);
                  } else {
                    return fileUrl;
                  }
                } // end prepare

                @Override
                public final boolean onError(final int errorType) {
                  message.filePath = "";
                  updateButtons();
                  Toast.makeText(FileActivity.this, getString(R.string.download_file_fail),
                    Toast.LENGTH_SHORT).show();
                  return true;
                }

                @Override
                public final void onProgress(final long progress) {
                  // The maximum is fixed at 100, so progress is taken as a percentage.
                  progressBar.setMax(100);
                  progressBar.setProgress((int) progress);
                }

                @Override
                public final void onSuccess() {
                  getApplication();
                  // Saves the message with its filePath before refreshing. On its result it
                  // broadcasts a message-state-changed event carrying the uuid and bumps
                  // statusVersion.
                  MessageDao.getInstance().saveMessage(message, true,
                    new MessageDao.ResultCallback() {
                      @Override
                      public final void onResult(boolean result) {
                        updateButtons();
                        Toast.makeText(FileActivity.this,
                          getString(R.string.download_file_success), Toast.LENGTH_SHORT)
                          .show();
                        final Intent intent = new Intent(EventNames.getMessageStateChangedAction());
                        final Bundle bundle = new Bundle();
                        bundle.putString(EventNames.getMessageUuidAction(), message.uuid);
                        intent.putExtras(bundle);
                        sendBroadcast(intent);
                        MessageManager.getInstance().statusVersion = MessageManager.getInstance().statusVersion + 1;
                      }
                    });
                } // end onSuccess
              });
          } else {
        	boolean ok = FileOpener.open(this, message.getLocalFile());
        	if(!ok) {
        		Toast.makeText(FileActivity.this, getString(R.string.open_file_fail), Toast.LENGTH_SHORT).show();
        	}
          } // end else
        }
      } // end else
    }
  }
  
  /**
   * Returns the name a download is stored under. For md5 and URL modes it is the name with eight
   * md5 characters added; for uuid mode it is the first name that DownloadManager does not already
   * hold.
   */
  private String buildFileName(final boolean fromMessage) {
	  String fname = message.getFileInfo().name;
	  // Example: "report.pdf" exists, so "report(1).pdf" is tried, then "report(2).pdf", until one
	  // is free; the chosen name is also stored in filePath.
	  if(fromMessage == false) {
		  int counter = 0;
	      while (true) {
	        if (!DownloadManager.getInstance().fileExists(fname, DownloadManager.DownloadType.FILE))
	          break;
	        counter++;
	        fname = FileUtils.removeExtension(message.getFileInfo().name) + "(" + counter + ")"
	          + FileUtils.getExtension(message.getFileInfo().name);
	      }
	      message.filePath = fname;
	  } else {
		  // Inserts md5 characters 8 to 15, which needs an md5 of at least 16 characters. For
		  // example "report.pdf" becomes "report(xxxxxxxx).pdf".
		  fname = FileUtils.removeExtension(message.getFileInfo().name) + "(" + message.getFileInfo().md5.substring(8, 16) + ")"
		    + FileUtils.getExtension(message.getFileInfo().name);
	  }
	  return fname;
  }
  
  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    // Back goes through exitActivity so that local mode gets its slide animation.
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      exitActivity();
      return true;
    }
    else
    {
      return super.onKeyDown(keyCode, event);
    }
  }

  private void exitActivity()
  {
    finish();
    // The slide-right transition is applied only in local-path mode.
    if (localFile != null) {
      overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
  }
}
