/*
 * Lets the user choose one of three quality values and an optional frame-rate option, then edits
 * another app's config file and overwrites its save file on external storage, and finally offers
 * to start or restart that app. The confirm button drives the flow: onClick maps the checked radio
 * button to a setting string and calls writeGraphicsConfig and/or copySaveFile. Both methods
 * report through the shared configReady flag, which onClick reads afterwards. Whether the app is
 * running is checked, and the app is stopped, through RootShell commands run under su.
 */
package com.renmenia.quality.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MainActivity extends Activity implements View.OnClickListener {
	RadioButton lowQualityButton, middleQualityButton, highQualityButton;
	CheckBox frameRateBox;
	RadioGroup qualityGroup;
	/**
	 * Shared result flag: writeGraphicsConfig sets it true before it starts, either file method
	 * clears it on an exception, and onClick reads it only after both have run.
	 */
	private boolean configReady = false;

	/*
	 * 选完配置后进行提示重启动或者启动游戏
	 * */
	private void showRestartDialog(final boolean needRestart) {
		// show() is called first so that the custom layout set next replaces the content
		// AlertDialog installs when it is first shown.
		final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this, R.style.XYGmsStyle).create();
		dialog.show();
		if (dialog.getWindow() != null) {
			dialog.getWindow().setContentView(R.layout.dialog_restart_game);
			TextView title = dialog.getWindow().findViewById(R.id.titleTextView);
			TextView content = dialog.getWindow().findViewById(R.id.contentTextView);
			if (needRestart) {
				title.setText("重启刺激战场");
				content.setText("设置需要重启游戏后方可生效，是否重启游戏，开始吃鸡之旅?");
			} else {
				title.setText("启动刺激战场");
				content.setText("设置已经生效，是否启动刺激战场，开始吃鸡之旅?");
			}
			// Confirm either force-stops and relaunches (restart case) or just launches; the
			// dialog is dismissed in both cases.
			dialog.getWindow().findViewById(R.id.sureTextView).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (needRestart) {
						forceStopGame();
					} else {
						launchGame();
					}
					dialog.dismiss();
				}
			});
			dialog.getWindow().findViewById(R.id.cancelTextView).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		// Only the confirm button is registered with this listener in onCreate, so clicks with any
		// other id are ignored.
		if (v.getId() == R.id.sureButton) {
			//0表示不用写入ini文件，1表示写入画质配置
			String config = "";
			int type = 0;
			// Example: the middle button yields "4B", type becomes 1, and writeGraphicsConfig puts
			// "4B" right after the marker text.
			switch (qualityGroup.getCheckedRadioButtonId()) {
				case R.id.lowCheckBox:
					config = "48";
					break;
				case R.id.middleCheckBox:
					config = "4B";
					break;
				case R.id.highCheckBox:
					config = "48574C";
					break;
				//并没勾选
				default:
					break;
			}
			//决定要不要写入ini文件
			if (!TextUtils.isEmpty(config)) {
				type = 1;
			}
			//决定是否要复制存档文件
			boolean choseFrame = frameRateBox.isChecked();
			// The click fails only when neither a quality nor the frame option is chosen;
			// otherwise both can be applied in one click, config first.
			if (!choseFrame && type == 0) {
				Toast.makeText(MainActivity.this, "设置失败，请选择画质或高帧率", Toast.LENGTH_SHORT).show();
			} else {
				if (type != 0) {
					writeGraphicsConfig(config);
				}
				if (choseFrame) {
					copySaveFile();
				}
				//配置未写入成功时提示重试
				if (!configReady) {
					Toast.makeText(MainActivity.this, "未安装应用或应用不是最新版本，请重试", Toast.LENGTH_SHORT).show();
					// Setting the flag here lets the next click reach the prompt unless a write
					// clears it again.
					configReady = true;
				} else {
					showRestartPrompt();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		lowQualityButton = findViewById(R.id.lowCheckBox);
		middleQualityButton = findViewById(R.id.middleCheckBox);
		highQualityButton = findViewById(R.id.highCheckBox);
		qualityGroup = findViewById(R.id.choiceRadioGroup);
		frameRateBox = findViewById(R.id.frameChoice);
		// Low is checked at start, so the quality group normally has a selection.
		lowQualityButton.setChecked(true);
		findViewById(R.id.sureButton).setOnClickListener(this);
	}

	/**
	 * writeGraphicsConfig both reads and rewrites this file under the other app's data directory.
	 */
	private String getConfigPath() {
		return Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.tencent.tmgp.pubgmhd/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/Config/Android/UserCustom.ini";
	}

	/**
	 * copySaveFile overwrites this file with the bundled asset of the same name.
	 */
	private String getSaveFilePath() {
		return Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.tencent.tmgp.pubgmhd/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/SaveGames/Active.sav";
	}

	/*
	 * 根据游戏是否在运行，提示重启或启动游戏
	 * */
	private void showRestartPrompt() {
		// The running state picks the dialog: true gives the restart text and the force-stop path,
		// false gives the launch path.
		showRestartDialog(isGameRunning());
	}

	private void launchGame() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName(
				"com.tencent.tmgp.pubgmhd",
				"com.epicgames.ue4.SplashActivity"));
		startActivity(intent);
	}

	private void forceStopGame() {
		// The app is relaunched only when the force-stop command exits with 0; a null result or
		// any other code shows a retry toast instead.
		RootShell.CommandResult commandResult = RootShell.exec("am force-stop " + "com.tencent.tmgp.pubgmhd", true, true);
		if (commandResult != null && commandResult.exitCode == 0) {
			launchGame();
		} else {
			Toast.makeText(MainActivity.this, "重启失败，请稍后重试", Toast.LENGTH_SHORT).show();
		}
	}

	private boolean isGameRunning() {
		//当能够正常执行命令且结果返回码为0，那么游戏处于运行中
		RootShell.CommandResult commandResult = RootShell.exec("ps | grep " + "com.tencent.tmgp.pubgmhd", true, true);
		// grep exits with 0 when at least one ps line contains the package name.
		return commandResult != null && commandResult.exitCode == 0;
	}

	public void copySaveFile() {
		// Overwrites the existing save file. A failure sets configReady to false, so the user is asked
		// to retry.
		try (InputStream is = getAssets().open("Active.sav");
			 FileOutputStream fos = new FileOutputStream(getSaveFilePath())) {
			// The copy runs in 1024-byte chunks, and each write uses byteCount so that a short
			// last read adds no stale bytes.
			byte[] buffer = new byte[1024];
			int byteCount = 0;
			while ((byteCount = is.read(buffer)) != -1) {
				fos.write(buffer, 0, byteCount);
			}
			fos.flush();
		} catch (Exception e) {
			configReady = false;
			e.printStackTrace();
		}
	}

	/**
	 * Finds the marker entry, takes an 80-character window from its start, and treats the last
	 * "+CVars" in that window as the next entry; with none there, the marker's entry ends with its
	 * line. The text in between is replaced by marker +
	 * setting + newline. For example, with the marker at 100 and the next entry at window offset
	 * 70, characters 100 to 169 are replaced. If the marker is absent, the file is left as it was
	 * and configReady stays true.
	 */
	public void writeGraphicsConfig(String setting) {
		try {
			configReady = true;
			FileInputStream inputStream = new FileInputStream(getConfigPath());
			// The buffer is sized from available() and filled with one read; the bytes are decoded
			// with the platform default charset.
			byte[] src = new byte[inputStream.available()];
			inputStream.read(src);
			inputStream.close();
			String content = new String(src);
			if (content.contains("+CVars=0B5734161B10151C3A16170D1C170D2A1A18151C3F181A0D160B44")) {
				int start = content.indexOf("+CVars=0B5734161B10151C3A16170D1C170D2A1A18151C3F181A0D160B44");
				String window = content.substring(start, Math.min(start + 80, content.length()));
				int lastIndex = window.lastIndexOf("+CVars");
				// A lastIndex of 0 means the only "+CVars" in the window is the marker itself.
				// Example: with the marker at 100 and the next newline at 150, lastIndex becomes
				// 51, so characters 100 to 150, newline included, are replaced.
				if (lastIndex == 0) {
					int lineEnd = content.indexOf("\n", start);
					lastIndex = (lineEnd == -1 ? content.length() : lineEnd + 1) - start;
				}
				String old = content.substring(start, lastIndex + start);
				String newEntry = "+CVars=0B5734161B10151C3A16170D1C170D2A1A18151C3F181A0D160B44" + setting + "\n";
				// The prefix ends exactly where old ends, and replace runs on the prefix only, so
				// text after the entry is appended unchanged.
				String all = content.substring(0, lastIndex + start);
				String end = content.substring(lastIndex + start);
				all = all.replace(old, newEntry) + end;
				// The file is rewritten only when the marker was found, encoded with the default
				// charset.
				try (FileOutputStream fileOutputStream = new FileOutputStream(getConfigPath())) {
					fileOutputStream.write(all.getBytes());
				}
			}
		} catch (Exception e) {
			configReady = false;
			e.printStackTrace();
		}
	}

}
