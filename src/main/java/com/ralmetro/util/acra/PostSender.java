/*
 * Sends an ACRA crash report to a web endpoint as a URL-encoded form POST. For each report, send
 * gets a fresh URL from buildUrl, which appends a random token and a key derived from that token.
 * It then posts any extras, a timestamp and a fixed list of report fields. Any failure while
 * building or posting the request is rethrown as ReportSenderException. The static md5 helper
 * produces both the token and the key.
 */
package com.ralmetro.util.acra;

import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class PostSender implements ReportSender {
	/**
	 * Extra form fields posted ahead of the timestamp and report fields; while this is null the
	 * loop in send adds nothing.
	 */
	private Map<String, String> extras = null;

	@Override
	public void send(CrashReportData report) throws ReportSenderException {
		// Built on every call, so each report carries its own token and key pair.
		String url = buildUrl();
		// The URL carries the token and key, so it is not logged
		Log.e("PostSender", "Sending crash report");
		try {
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(url);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			if (extras != null) {
				for (Map.Entry<String, String> e : extras.entrySet()) {
					NameValuePair nvp = new BasicNameValuePair(e.getKey(),
							e.getValue());
					nvps.add(nvp);
				}
			}

			// add a timestamp
			nvps.add(new BasicNameValuePair("DATE", new Date().toString()));

			// Each report field is posted under the same name as its ReportField constant, after
			// the extras and DATE, in the fixed order listed here.
			nvps.add(new BasicNameValuePair("REPORT_ID",
					report.get(ReportField.REPORT_ID)));
			nvps.add(new BasicNameValuePair(
					"APP_VERSION_CODE", report
							.get(ReportField.APP_VERSION_CODE)));
			nvps.add(new BasicNameValuePair(
					"APP_VERSION_NAME", report
							.get(ReportField.APP_VERSION_NAME)));
			nvps.add(new BasicNameValuePair("PACKAGE_NAME",
					report.get(ReportField.PACKAGE_NAME)));
			nvps.add(new BasicNameValuePair("FILE_PATH",
					report.get(ReportField.FILE_PATH)));
			nvps.add(new BasicNameValuePair("PHONE_MODEL",
					report.get(ReportField.PHONE_MODEL)));
			nvps.add(new BasicNameValuePair(
					"ANDROID_VERSION",
					report.get(ReportField.ANDROID_VERSION)));
			nvps.add(new BasicNameValuePair("BUILD",
					report.get(ReportField.BUILD)));
			nvps.add(new BasicNameValuePair("BRAND",
					report.get(ReportField.BRAND)));
			nvps.add(new BasicNameValuePair("PRODUCT",
					report.get(ReportField.PRODUCT)));
			nvps.add(new BasicNameValuePair("TOTAL_MEM_SIZE",
					report.get(ReportField.TOTAL_MEM_SIZE)));
			nvps.add(new BasicNameValuePair("AVAILABLE_MEM_SIZE",
					report.get(ReportField.AVAILABLE_MEM_SIZE)));

			nvps.add(new BasicNameValuePair("CUSTOM_DATA",
					report.get(ReportField.CUSTOM_DATA)));
			nvps.add(new BasicNameValuePair("STACK_TRACE",
					report.get(ReportField.STACK_TRACE)));

			nvps.add(new BasicNameValuePair(
					"INITIAL_CONFIGURATION", report
							.get(ReportField.INITIAL_CONFIGURATION)));
			nvps.add(new BasicNameValuePair(
					"CRASH_CONFIGURATION", report
							.get(ReportField.CRASH_CONFIGURATION)));
			nvps.add(new BasicNameValuePair("DISPLAY",
					report.get(ReportField.DISPLAY)));
			nvps.add(new BasicNameValuePair("USER_COMMENT",
					report.get(ReportField.USER_COMMENT)));
			nvps.add(new BasicNameValuePair(
					"USER_APP_START_DATE", report
							.get(ReportField.USER_APP_START_DATE)));
			nvps.add(new BasicNameValuePair(
					"USER_CRASH_DATE", report
							.get(ReportField.USER_CRASH_DATE)));
			nvps.add(new BasicNameValuePair(
					"DUMPSYS_MEMINFO", report
							.get(ReportField.DUMPSYS_MEMINFO)));
			nvps.add(new BasicNameValuePair("DROPBOX",
					report.get(ReportField.DROPBOX)));
			nvps.add(new BasicNameValuePair("LOGCAT",
					report.get(ReportField.LOGCAT)));
			nvps.add(new BasicNameValuePair("EVENTSLOG",
					report.get(ReportField.EVENTSLOG)));
			nvps.add(new BasicNameValuePair("RADIOLOG",
					report.get(ReportField.RADIOLOG)));
			nvps.add(new BasicNameValuePair("IS_SILENT",
					report.get(ReportField.IS_SILENT)));
			nvps.add(new BasicNameValuePair("DEVICE_ID",
					report.get(ReportField.DEVICE_ID)));
			nvps.add(new BasicNameValuePair("INSTALLATION_ID",
					report.get(ReportField.INSTALLATION_ID)));

			nvps.add(new BasicNameValuePair("USER_EMAIL",
					report.get(ReportField.USER_EMAIL)));
			nvps.add(new BasicNameValuePair(
					"DEVICE_FEATURES", report
							.get(ReportField.DEVICE_FEATURES)));
			nvps.add(new BasicNameValuePair("ENVIRONMENT",
					report.get(ReportField.ENVIRONMENT)));
			nvps.add(new BasicNameValuePair(
					"SETTINGS_SYSTEM", report
							.get(ReportField.SETTINGS_SYSTEM)));
			nvps.add(new BasicNameValuePair(
					"SETTINGS_SECURE", report
							.get(ReportField.SETTINGS_SECURE)));
			nvps.add(new BasicNameValuePair(
					"SHARED_PREFERENCES", report
							.get(ReportField.SHARED_PREFERENCES)));
			nvps.add(new BasicNameValuePair(
					"APPLICATION_LOG", report
							.get(ReportField.APPLICATION_LOG)));

			nvps.add(new BasicNameValuePair(
					"MEDIA_CODEC_LIST", report
							.get(ReportField.MEDIA_CODEC_LIST)));
			nvps.add(new BasicNameValuePair(
					"THREAD_DETAILS", report
							.get(ReportField.THREAD_DETAILS)));

			// Encodes the pairs as an application/x-www-form-urlencoded body in UTF-8. The
			// response is not read, so any request that completes without throwing counts as sent.
			post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			client.execute(post);
		} catch (Exception e) {
			// Only the ReportSenderException thrown next tells ACRA the send failed;
			// printStackTrace just writes the trace to standard error.
			e.printStackTrace();
			// ACRA keeps the report to send it again later
			throw new ReportSenderException("Error while sending crash report", e);
		}
	}

	/**
	 * The base URL already holds a query string, so token and key are joined with "&". Setting the
	 * emoney.crash.url system property replaces the default base.
	 */
	private String buildUrl() {
		String token = generateToken();
		String key = computeKey(token);
		return String.format("%s&token=%s&key=%s&", System.getProperty("emoney.crash.url", "http://reports.example/crashes/acra.php?email=support@reports.example"), token, key);
	}

	/**
	 * The key is the MD5 of the salt, a "+" and the token, so it depends only on that fixed salt
	 * and the token passed in.
	 */
	private String computeKey(String token) {
		return md5(String.format("%s+%s", "YOUR_SALT_HERE", token));
	}

	/**
	 * Hashes a new random UUID, so every call yields a different token.
	 */
	private String generateToken() {
		return md5(UUID.randomUUID().toString());
	}

	/**
	 * Returns the MD5 digest as lowercase hex. BigInteger with signum 1 reads the digest bytes as
	 * a non-negative number, so a digest whose first byte is 0xff gives hex starting with "ff"
	 * rather than a minus sign.
	 */
	public static String md5(String s) {
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Hashes the bytes of s in the platform's default charset.
		digest.update(s.getBytes(), 0, s.length());
		return (new BigInteger(1, digest.digest())).toString(16);
	}
}
