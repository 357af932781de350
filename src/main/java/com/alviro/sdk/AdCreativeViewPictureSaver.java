/*
 * Downloads an image through the SDK request center, previews it in a confirmation dialog, and, if
 * the user presses Save, writes it to the public Pictures directory and asks the media scanner to
 * index it. run starts the request and shows the dialog together. The request callbacks then
 * either fill in the preview and enable Save, or dismiss the dialog on failure. A non-null dialog
 * marks a run in progress, and finish resets request, dialog and result before each completion,
 * failure or cancel notification.
 */
package com.alviro.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloads and saves pictures.
 */
class AdCreativeViewPictureSaver implements HTTPRequestCenter.Callback {
	public interface Listener {
		void onPictureSaveCancel(AdCreativeViewPictureSaver sender);
		void onPictureSaveComplete(AdCreativeViewPictureSaver sender);
		void onPictureSaveFail(AdCreativeViewPictureSaver sender);
		void onPictureSaveStart(AdCreativeViewPictureSaver sender);
	}
	
	/**
	 * These ids let showImageInDialog find the preview views inside the dialog.
	 */
	public static final int STORE_PICTURE_DIALOG_PROGRESS_ID = 100;
	public static final int STORE_PICTURE_DIALOG_IMAGE_ID = 101;
	public static final int STORE_PICTURE_DIALOG_TEXT_ID = 102;
	/**
	 * Passed to HTTPRequest as its timeout.
	 */
	private static final int TIMEOUT = 5000;
	
	private Context context;
	private HTTPRequest request;
	/**
	 * The decoded image; it is set only after a successful download, and its presence is what
	 * enables Save.
	 */
	private ImageDecoder.Result result;
	private AlertDialog dialog;
	private Listener listener;

	public AdCreativeViewPictureSaver(Context context) {
		this.context = context;
	}
	
	/**
	 * Both write permission and mounted external storage are required; if either is missing, run
	 * fails at once.
	 */
	public static boolean isSupported(Context context) {
		// See if we have permission to store images
		boolean correctPermission = 
				context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
		
		// See if the storage state is mounted
		boolean storageMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		
		return correctPermission && storageMounted;
	}
	
	public boolean isRunning() {
		return dialog != null;
	}
	
	public void run(String url) {
		// The start notification is sent before any check, so a failed run still reports start and
		// then fail.
		notifyStorePictureStarted();
		
		// Unsupported storage fails even when another run is active.
		if (!isSupported(context)) {
			if (Logger.isLoggable(Log.ERROR))
				Logger.w(this, "Failed to store picture. Storing picture is not supported.");
			notifyStorePictureFailed();
		}
		else if (!isRunning()) {
			request = new HTTPRequest(HTTPRequest.Method.GET, url, null, null, new ImageDecoder(), TIMEOUT);
			SDK.getInstance().getRequestCenter().performRequest(request, this);
			
			// Create a dialog with an initially disabled save button.
			// Store picture when save is clicked.
			dialog = buildDialog(context, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Save is enabled only after requestCompleted, but a null result is still
					// treated as a failure.
					boolean success = result != null;
					if (success) {
						success = savePictureFile(result.getFilename(), result.getBitmap(), result.getCompressFormat());
					}
					// State is cleared before notifying, so the listener sees isRunning false and
					// may start another run.
					finish();
					if (success) {
						notifyStorePictureCompleted();
					}
					else {
						notifyStorePictureFailed();
					}
				}
			}, 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// request is null once the download has completed, so only an unfinished
					// download gets cancelled.
					if (request != null) { 
						SDK.getInstance().getRequestCenter().cancelRequest(request);
					}
					
					finish();
					notifyStorePictureCancelled();
				}
			});
			
			dialog.show();
		}
		else {
			if (Logger.isLoggable(Log.WARN))
				Logger.w(this, "Failed to store picture. Another one is already downloading.");
			notifyStorePictureFailed();
		}
	}
	
	private void finish() {
		// The dialog is not dismissed here; button clicks close it themselves, and the failure
		// paths call dismiss first.
		request = null;
		dialog = null;
		result = null;
	}

	@Override
	public void requestStarted(HTTPRequest request) {}
		
	@Override
	public void requestCompleted(HTTPRequest request, HTTPResponse response) {
		ImageDecoder.Result result = (ImageDecoder.Result) response.getResult();
		// A valid decode also needs a compress format and a filename, since both are used to write
		// the file.
		boolean success = result.isValid() && result.getCompressFormat() != null && result.getFilename() != null;
		
		if (success) {
			showImageInDialog(result);
			this.result = result;
			// Dropping the request keeps a later Cancel from cancelling a request that already
			// completed.
			this.request = null;
		}
		else {
			if (Logger.isLoggable(Log.WARN))
				Logger.w(this, "Failed to decode picture.");
			// The dialog is dismissed before finish clears the reference to it.
			dialog.dismiss();
			finish();
			notifyStorePictureFailed();
		}
	}

	@Override
	public void requestRejected(HTTPRequest request) {
		if (Logger.isLoggable(Log.WARN))
			Logger.w(this, "Failed to download picture.");
		dialog.dismiss();
		finish();
		notifyStorePictureFailed();
	}

	@Override
	public void requestFailed(HTTPRequest request, Exception e) {
		if (Logger.isLoggable(Log.WARN))
			Logger.w(this, "Failed to download picture.");
		dialog.dismiss();
		finish();
		notifyStorePictureFailed();
	}

	@Override
	public void requestCancelled(HTTPRequest request) {
		if (Logger.isLoggable(Log.WARN))
			Logger.w(this, "Download cancelled.");
	}
	
	private AlertDialog buildDialog(Context context, 
									final DialogInterface.OnClickListener onSaveClickListener,
									final DialogInterface.OnClickListener onCancelClickListener) {
		FrameLayout dialogLayout = createStorePictureDialogLayout(context);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Save picture ?");
		builder.setView(dialogLayout);
		builder.setCancelable(true);
		builder.setPositiveButton("Save", onSaveClickListener);
		builder.setNegativeButton("Cancel", onCancelClickListener);
		
		AlertDialog dialog = builder.create();
		
		// Treat cancelling the dialog like pressing the cancel button.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (onCancelClickListener != null)
					onCancelClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
			}
		});
		
		// Buttons exist only after show; enabling Save here covers a download that finished before
		// the dialog appeared.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(result != null);
			}
		});
		
		return dialog;
	}
	
	private static FrameLayout createStorePictureDialogLayout(Context context) {
		// The spinner and the preview stack sit centred in one FrameLayout, so hiding the spinner
		// leaves the preview in its place.
		int padding = Utils.dpToPx(15);
		
		// Build the dialog
		ProgressBar progress = new ProgressBar(context);
		progress.setId(STORE_PICTURE_DIALOG_PROGRESS_ID);
		progress.setPadding(padding, padding, padding, padding);
		
		ImageView imageView = new ImageView(context);
		imageView.setId(STORE_PICTURE_DIALOG_IMAGE_ID);
		imageView.setAdjustViewBounds(true);
		imageView.setScaleType(ScaleType.CENTER_INSIDE);
		
		TextView textView = new TextView(context);
		textView.setId(STORE_PICTURE_DIALOG_TEXT_ID);
		
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setGravity(Gravity.CENTER);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.addView(imageView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		linearLayout.addView(textView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		FrameLayout dialogLayout = new FrameLayout(context);
		dialogLayout.addView(progress, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		dialogLayout.addView(linearLayout, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		
		return dialogLayout;
	}
	
	private void showImageInDialog(ImageDecoder.Result result) {
		TextView textView = (TextView) dialog.findViewById(STORE_PICTURE_DIALOG_TEXT_ID);
		textView.setText(result.getFilename());
		ImageView imageView = (ImageView) dialog.findViewById(STORE_PICTURE_DIALOG_IMAGE_ID);
		imageView.setImageBitmap(result.getBitmap());
		View progress = dialog.findViewById(STORE_PICTURE_DIALOG_PROGRESS_ID);
		// INVISIBLE hides the spinner but keeps its space in the frame.
		progress.setVisibility(View.INVISIBLE);
		Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE); 
		positiveButton.setEnabled(true);
	}
	
	private boolean savePictureFile(String filename, Bitmap bitmap, Bitmap.CompressFormat compressFormat) {
		boolean success = false; 
		try {
			// Create the directory if non-existent.
			File pictureDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			if (!pictureDirectory.exists()) {
				pictureDirectory.mkdirs();
			}
			
			// Create the file
			File file = new File(pictureDirectory, filename);
			// Rejects names that resolve outside the Pictures directory, such as ../x.png.
			if (!isInsideDirectory(pictureDirectory, file)) {
				if (Logger.isLoggable(Log.WARN))
					Logger.w(this, "Failed to save picture file. Invalid file name: " + filename);
				return false;
			}
			
			// And save it
			OutputStream stream = null;
			try {
				OutputStream fileOutputStream = new FileOutputStream(file);
				stream = new BufferedOutputStream(fileOutputStream);
				// Quality 100 is the highest compression quality setting.
				success = bitmap.compress(compressFormat, 100, stream);
			}
			finally {
				if (stream != null)
					stream.close();
			}
			
			// Notify the system gallery that a new picture was added
			if (success)
				MediaScannerConnection.scanFile(context, new String[] { file.getCanonicalPath() }, null, null);
			
		} catch (IOException e) {
			if (Logger.isLoggable(Log.ERROR)) {
				Logger.e(this, "Failed to save picture file.", e);
			}
		}
		
		return success;
	}
	
	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		// Canonical paths resolve .. segments. For example, /sdcard/Pictures becomes
		// /sdcard/Pictures/, and ../a.png resolves to /sdcard/a.png and fails; the trailing
		// separator also stops /sdcard/PicturesX/a.png from passing.
		String directoryPath = directory.getCanonicalPath();
		if (!directoryPath.endsWith(File.separator))
			directoryPath += File.separator;
		return file.getCanonicalPath().startsWith(directoryPath);
	}
	
	private void notifyStorePictureStarted() {
		if (listener != null)
			listener.onPictureSaveStart(this);
	}
	
	private void notifyStorePictureCompleted() {
		if (listener != null)
			listener.onPictureSaveComplete(this);
	}
	
	private void notifyStorePictureFailed() {
		if (listener != null)
			listener.onPictureSaveFail(this);
	}
	
	private void notifyStorePictureCancelled() {
		if (listener != null)
			listener.onPictureSaveCancel(this);
	}
	
	public Listener getListener() {
		return listener;
	}
	
	public void setListener(Listener listener) {
		this.listener = listener;
	}
}
