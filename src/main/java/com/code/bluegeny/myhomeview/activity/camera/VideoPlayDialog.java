/*
 * Plays a recorded video in a looping view and offers delete, open-folder and share actions for
 * it. The stored File is a path without extension, and each use appends ".mp4". Playback starts in
 * an OnShowListener, once the dialog is on screen. Each action button dismisses the dialog after
 * it acts, and onCreate and dismiss each log a breadcrumb through CrashReporter.
 */
package com.code.bluegeny.myhomeview.activity.camera;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.ImageButtonTint;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.imageview.custom_videoview;

import java.io.File;

public class VideoPlayDialog extends Dialog {
	/**
	 * Base path without an extension. Every read of it adds ".mp4".
	 */
	private File file;
	private custom_videoview videoView;
	private String logTag = "GN_ScreenShot_Dialog";

	public VideoPlayDialog(Context context,File file) {
		super(context);
		this.file = file;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		CrashReporter.logField(logTag, "onCreate");

		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView. Calling it after the
		// content is added throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ColorDrawable d = new ColorDrawable(Color.TRANSPARENT);
		// 투명 처리를 하기 위해서 배경을 투명으로 세팅한다
		this.getWindow().setBackgroundDrawable(d);

		this.setContentView(R.layout.dialog_cctv_videoplay_layout);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setGravity(Gravity.CENTER);

		videoView = (custom_videoview) this.findViewById(R.id.cctv_videoView);

		TextView t = ((TextView) findViewById(R.id.textView_videoplay_specfilelocation));
		t.setText(file.getAbsolutePath() + ".mp4");

		ImageButton btn_delete = (ImageButton) findViewById(R.id.imageButton_video_delete);
		ImageButtonTint.applyGrayTint(btn_delete);
		btn_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Concatenating a File uses its path string, so this is the same name the label
				// shows.
				File deleteF = new File(file.getAbsoluteFile() + ".mp4");

				// If the delete fails, there is no toast and no scan, but the dialog still closes
				// below.
				if (deleteF.delete()) {
					// Asks the media scanner to look at the removed path so the media store can
					// update its entry for it.
					scanMediaFile(v.getContext(), deleteF);
					Toast.makeText(v.getContext(),
							R.string.delete_msg, Toast.LENGTH_SHORT)
							.show();
				}

				dismiss();
			}
		});

		ImageButton btn_openfolder = (ImageButton) findViewById(R.id.imageButton_video_folderopen);
		ImageButtonTint.applyGrayTint(btn_openfolder);
		btn_openfolder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens a content picker over the app's video folder under the public Pictures
				// directory, filtered to video types.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				Uri uri = Uri.parse(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES).getPath()
						+ "/SeeCiTV_Video/");
				intent.setDataAndType(uri, "video/*");
				v.getContext().startActivity(Intent.createChooser(intent, "Open folder"));

				dismiss();
			}
		});

		ImageButton btn_share = (ImageButton) findViewById(R.id.imageButton_video_share);
		ImageButtonTint.applyGrayTint(btn_share);
		btn_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String filePath = file.getAbsolutePath() + ".mp4";
				// getUriForFile needs a provider declared with the authority package name plus
				// ".fileprovider". Without one, it throws.
				Uri uri = FileProvider.getUriForFile(v.getContext(), v.getContext().getPackageName() + ".fileprovider", new File(filePath));
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, "Text");
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intent.setType("video/*");
				// The read grant lets the chosen receiving app open the content URI.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				v.getContext()
						.startActivity(
								Intent.createChooser(intent, v.getContext()
										.getString(R.string.share_video_msg)));

				dismiss();
			}
		});

		// Playback waits until the dialog is shown, so the view exists on screen when start() is
		// called.
		this.setOnShowListener(new OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {


				String specVideoFilename = file.getAbsolutePath() + ".mp4";
				videoView.setVideoPath(specVideoFilename);
				videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						// Looping is set once the player is prepared, so the clip repeats until
						// the dialog closes.
						mp.setLooping(true);
					}
				});
				videoView.requestFocus();
				videoView.start();
			}
		});

	}
	private void scanMediaFile(Context context, File file) {
		final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		final Uri contentUri = Uri.fromFile(file);
		intent.setData(contentUri);

		context.sendBroadcast(intent);
	}

	@Override
	public void show() {

		super.show();

	}

	@Override
	public void dismiss() {

		// Logs a breadcrumb for every path that closes the dialog, including the action buttons
		// and dismissals that go through Dialog.
		CrashReporter.logField(logTag, "dismiss()");

		super.dismiss();
	}

}
