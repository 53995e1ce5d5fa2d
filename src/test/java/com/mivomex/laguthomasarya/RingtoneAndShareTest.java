/*
 * Runs, for every screen opened with its remote playlist served and expanded, the track context
 * menu's sound and share items. Menu items are built by hand with a group and a row. A sound that
 * was set is checked by reading its bytes back from RingtoneManager's default URI and comparing
 * them with the asset; refusals are checked by toast text, and sharing by the ACTION_SEND intent
 * the screen starts.
 */
package com.mivomex.laguthomasarya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Ringtone, notification and alarm sound from the track context menu, and sharing.
 */
public class RingtoneAndShareTest extends ScreenTest
{
	DeviceHost host;
	Activity screen;

	public RingtoneAndShareTest(String name) throws Exception
	{
		super(name);
	}

	@Before
	public void openScreen() throws Exception
	{
		host = new DeviceHost();
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen = screens.openServed(host).get();
	}

	@After
	public void close()
	{
		host.close();
	}

	void contextItem(int group, int position)
	{
		// RoboMenuItem's constructor sets the item id, so the row position reaches
		// onContextItemSelected as the id and the group as the group id.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
	}

	byte[] defaultSound(int type) throws Exception
	{
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
		assertNotNull(uri);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Reads all bytes at the default URI; read on a 4096-byte buffer never returns 0, so the >
		// 0 test stops only at end of stream (-1).
		try (InputStream in = host.app.getContentResolver().openInputStream(uri))
		{
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; )
			{
				bytes.write(buffer, 0, n);
			}
		}
		return bytes.toByteArray();
	}

	byte[] asset(String path) throws Exception
	{
		try (InputStream in = host.app.getAssets().open(path))
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; )
			{
				bytes.write(buffer, 0, n);
			}
			return bytes.toByteArray();
		}
	}

	@Test
	public void setsRingtoneNotificationAndAlarmSound() throws Exception
	{
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// As the assertions below expect, group 1 with row 0 sets the ringtone, group 2 with row 1
		// the notification sound and group 3 with row 0 the alarm; nothing is checked until
		// runServices has run what they started.
		contextItem(1, 0);
		contextItem(2, 1);
		contextItem(3, 0);
		host.runServices();
		assertArrayEquals(asset("Audio559157/morning.wav"), defaultSound(RingtoneManager.TYPE_RINGTONE));
		assertArrayEquals(asset("Audio559157/evening.wav"), defaultSound(RingtoneManager.TYPE_NOTIFICATION));
		assertArrayEquals(asset("Audio559157/morning.wav"), defaultSound(RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void refusesALiveStreamAndMissingStorage() throws Exception
	{
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Row 2 is the live stream; each refusal must name the sound type in its toast, and the
		// null alarm URI after runServices shows that the storage refusal set nothing.
		contextItem(2, 2);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		contextItem(3, 0);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		host.runServices();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void asksForPermissionsThenSetsTheSound() throws Exception
	{
		AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		// With WRITE_SETTINGS errored, the notification item must first show a dialog whose
		// positive button starts Settings.ACTION_MANAGE_WRITE_SETTINGS for a result.
		contextItem(2, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		DeviceHost.idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		// Allowing the op before delivering the result stands for the user granting it in
		// Settings; the screen must then request a permission with request code 2, which the test
		// answers below as WRITE_EXTERNAL_STORAGE granted.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);

		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		host.runServices();
		assertArrayEquals(asset("Audio559157/evening.wav"), defaultSound(RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void sharesFromTheContextMenuAndTheOptionsMenu() throws Exception
	{
		// Group 4 with row 3, the first remote track once expanded, must share that track's title
		// and URL.
		contextItem(4, 3);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Remote one " + Screens.ONE,
				share.getStringExtra(Intent.EXTRA_TEXT));

		// The options menu's share names the track that was clicked, so row 0, Morning, is clicked
		// and its work run first.
		Screens.clickRow(screen, 0);
		host.runServices();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Morning", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
