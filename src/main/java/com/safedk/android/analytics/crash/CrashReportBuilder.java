/*
 * Builds JSON crash reports and picks the stack frame, and so the SDK, that a throwable is blamed
 * on. findSdkFrame searches the cause chain deepest first and hands each frame to classifyFrame,
 * which tests the app's own package, then com.safedk, then a class-to-SDK mapping, then a list of
 * platform prefixes. The first SafeDK partial and internal frames of a trace are counted and
 * passed over. buildReport then joins the chosen frame with device build fields, package version
 * data, the full stack trace and a timestamp.
 */
package com.safedk.android.analytics.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.safedk.android.SafeDK;
import com.safedk.android.utils.SdksMapping;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CrashReportBuilder {

	/**
	 * Marker values given to g in place of a package; findSdkFrame compares b() with them to know
	 * which frames to count and skip.
	 */
	public static final String PARTIAL_PREFIX = "com.safedk.partial!";
	public static final String INTERNAL_PREFIX = "com.safedk.internal!";

	public static final String APPLICATION_LABEL = "application";

	protected static final String SAFEDK_PACKAGE = "com.safedk";
	protected static final String PREFETCH_CREATIVE_INFOS_KEY = "PREFETCH_CREATIVE_INFOS";
	protected static final String LOADED_URLS_KEY = "LOADED_URLS";
	private static final String INSTALLATION_ID_KEY = "INSTALLATION_ID";
	private static final String REPORT_ID_KEY = "REPORT_ID";
	private static final String APP_VERSION_CODE_KEY = "APP_VERSION_CODE";
	private static final String APP_VERSION_NAME_KEY = "APP_VERSION_NAME";

	private static final String ANDROID_VERSION_KEY = "ANDROID_VERSION";
	private static final String PACKAGE_NAME_KEY = "PACKAGE_NAME";
	private static final String APPLICATION_PACKAGE_KEY = "APPLICATION_PACKAGE";
	private static final String BUILD_KEY = "BUILD";
	private static final String STACK_TRACE_KEY = "STACK_TRACE";
	private static final String SDK_KEY = "SDK";
	private static final String SDK_UID_KEY = "SDK_UID";
	private static final String CAUSE_KEY = "CAUSE";
	private static final String USER_CRASH_DATE_KEY = "USER_CRASH_DATE";
	private static final String IS_LOW_MEMORY_KEY = "IS_ANDROID_LOW_MEMORY";

	private static final String SDK_VERSION_KEY = "SDK_VERSION";
	private static final String USER_SESSION_ID_KEY = "USER_SESSION_ID";
	private static final String PARTIALS_PACKAGE = "com.safedk.android.internal.partials";
	private static final String SPECIAL_PACKAGE = "com.safedk.android.internal.special";
	private static final String INTERNAL_PACKAGE = "com.safedk.android.internal";
	private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ";
	private static final String SAFEDK_METHOD_MARKER = ".safedk_";
	// methods of SafeDK internal, but called directly in context of third party
	private static final Set<String> IO_METHOD_NAMES =
			new HashSet<String>(Arrays.asList("read", "write", "close"));
	/**
	 * Set only by the constructors; classifyFrame and buildReport call methods on it, so it must
	 * be non-null before they run.
	 */
	protected Context context = null;

	/**
	 * sdkStackFrame must be non-null, since its b() is read without a check. Throws
	 * NameNotFoundException if the app's own package info can't be read.
	 */
	protected JSONObject buildReport(final Throwable t, g sdkStackFrame) throws JSONException, PackageManager.NameNotFoundException {

		JSONObject crashReport  = new JSONObject();
		JSONObject metaDataReport = SafeDK.getInstance().p().c();
		metaDataReport.put("safedkClientVersion", "1.9.28");
		metaDataReport.put("userId", SafeDK.getInstance().getUserId());
		metaDataReport.put("appUid", SafeDK.getInstance().d());
		metaDataReport.put("testing", SafeDK.getInstance().f());

		crashReport.put("metaData", metaDataReport);
		PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		crashReport.put(BUILD_KEY, buildBuildInfo());
		crashReport.put(ANDROID_VERSION_KEY, Build.VERSION.RELEASE);
		crashReport.put(APP_VERSION_CODE_KEY, Integer.toString(packageInfo.versionCode));
		crashReport.put(APP_VERSION_NAME_KEY, packageInfo.versionName);
		crashReport.put(APPLICATION_PACKAGE_KEY, context.getPackageName());
		crashReport.put(PACKAGE_NAME_KEY, context.getPackageName());
		// The message goes first, then the trace of t and of each cause in turn.
		crashReport.put(STACK_TRACE_KEY, stackTraceToString(t.getMessage(), t));
		crashReport.put(REPORT_ID_KEY, UUID.randomUUID().toString());
		// INSTALLATION_ID reuses the user ID that is also written to metaData.userId.
		crashReport.put(INSTALLATION_ID_KEY, SafeDK.getInstance().getUserId());
		crashReport.put(USER_CRASH_DATE_KEY, currentTimestamp());
		crashReport.put(SDK_KEY, sdkStackFrame.b());
		crashReport.put(CAUSE_KEY, describeCause(t, sdkStackFrame));
		crashReport.put(IS_LOW_MEMORY_KEY, com.safedk.android.utils.a.b(context));
		String sdkUid = SdksMapping.getSdkUUIDByPackage(sdkStackFrame.b());
		// With no UUID in the mapping, the same b() value written under SDK is sent instead.
		crashReport.put(SDK_UID_KEY, null == sdkUid ? sdkStackFrame.b() : sdkUid);
		String sdkVersion = SafeDK.getInstance().c(sdkStackFrame.b());
		// SDK_VERSION and, below, USER_SESSION_ID are left out rather than written empty when the
		// lookup gives null or an empty string.
		if(!TextUtils.isEmpty(sdkVersion)) {
			crashReport.put(SDK_VERSION_KEY, sdkVersion);
		}

        String sessionId = com.safedk.android.analytics.events.a.a().a(null);
        if (!TextUtils.isEmpty(sessionId)) {
            crashReport.put(USER_SESSION_ID_KEY, sessionId);
        }

		return crashReport;
	}

	/**
	 * Build fields land as bare keys such as MODEL, and Build.VERSION fields under a prefix, such
	 * as VERSION.SDK_INT.
	 */
	private JSONObject buildBuildInfo() {
		JSONObject buildInfo = new JSONObject();

		putStaticFields(Build.class, "", buildInfo);
		putStaticFields(Build.VERSION.class, "VERSION", buildInfo);
		return buildInfo;
	}

	/**
	 * Follows getCause to the root; for a root NullPointerException the text starts "class
	 * java.lang.NullPointerException", since Class.toString adds "class", then ": " and the
	 * frame's a() string.
	 */
	private String describeCause(Throwable t, g sdkStackFrame) {
		while (null != t.getCause()) {
			t = t.getCause();
		}
		return t.getClass().toString()
				+ (null != sdkStackFrame ? ": " + sdkStackFrame.a().toString() : "");
	}

	/**
	 * getFields lists public fields and get(null) reads them as statics; null values are skipped,
	 * and any exception drops only that one field.
	 */
	private void putStaticFields(Class<?> cls, String prefix, JSONObject buildInfo) {
		for (Field f : cls.getFields()) {
			StringBuilder path = new StringBuilder();
			if (null != prefix && prefix.length() > 0) {
				path.append(prefix).append('.');
			}
			path.append(f.getName());
			try {
				Object value = f.get(null);
				if (value != null) {
					// Array values are stored as a JSONArray of their elements.
					if (f.getType().isArray()) {
						buildInfo.put(path.toString(), new JSONArray(value));
					} else {
						buildInfo.put(path.toString(), value);
					}
				}
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (JSONException e) {
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A null or empty message is left out.
	 */
	protected String stackTraceToString(final String message, Throwable t) {
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);

		if (message != null && !TextUtils.isEmpty(message)) {
			printWriter.println(message);
		}

		while (t != null) {
			t.printStackTrace(printWriter);
			t = t.getCause();
		}
		String ret = result.toString();
		printWriter.close();
		return ret;
	}

	/**
	 * Recurses into the cause first, so the deepest cause's trace is searched before t's own, and
	 * t is scanned only when the deeper call returns null; null input returns null. The flags
	 * passed on let only the first partial and the first internal frame count as such: with
	 * partial frames at index 0 and 1, index 0 is counted, and index 1, checked with
	 * ignorePartials true, becomes a SAFEDK_PACKAGE frame that ends the search unless it is
	 * internal.
	 */
	public g findSdkFrame(Throwable t) {
		g ret = null;
		if (null == t) {
			return null;
		}
		ret = findSdkFrame(t.getCause());

		if (null == ret) {

			StackTraceElement[] stackTraceElements = t.getStackTrace();
			int countPartials = 0;
			int countInternals = 0;
			for (int i = 0; i < stackTraceElements.length; i++) {
				StackTraceElement frame = stackTraceElements[i];
				ret = classifyFrame(frame, countPartials > 0, countInternals > 0);
				if (null == ret) {
					continue;
				}
				if (ret.b().equals(PARTIAL_PREFIX)) {
					countPartials++;
					continue;
				}
				if (ret.b().equals(INTERNAL_PREFIX)) {
					countInternals++;
					continue;
				}
				ret.a(i);
				break;
			}
		}
		return ret;
	}

	/**
	 * With both flags true, every com.safedk frame is tagged SAFEDK_PACKAGE.
	 */
	public g toSdkFrame(StackTraceElement frame) {
		return classifyFrame(frame, true, true);
	}

	/**
	 * The app's package is tested first, so its frames are never blamed on an SDK even if the
	 * mapping knows them. Platform frames return null, and other unknown classes get an untagged
	 * g, like app frames.
	 */
	public g classifyFrame(StackTraceElement frame, boolean ignorePartials, boolean ignoreInternals) {
		g ret = null;
		String frameClassName = frame.getClassName();
		if (frameClassName.startsWith(context.getPackageName())) {
			ret = new g(frame);
		} else if (frameClassName.startsWith(SAFEDK_PACKAGE)) {
			if (!ignorePartials && isSafeDKPartial(frame)) {
				ret = new g(frame, PARTIAL_PREFIX);
			} else if (!ignoreInternals && isSafeDKInternal(frame)) {
				ret = new g(frame, INTERNAL_PREFIX);
			} else {
				ret = new g(frame, SAFEDK_PACKAGE);
			}
		} else {

			// A null or empty mapping result falls through to the platform test.
			String sdkPackage = SdksMapping.getSdkPackageByClass(frameClassName);
			if (!TextUtils.isEmpty(sdkPackage)) {
				ret = new g(frame, sdkPackage);
			} else if (!isPlatformClass(frameClassName)) {
                ret = new g(frame);
			}
		}
		return ret;
	}

	/**
	 * Appending "." makes each entry match whole package segments: androidx.Foo is not caught by
	 * "android", so both entries are listed.
	 */
	private boolean isPlatformClass(String frameClassName) {

		// platform packages whose frames are not attributed to any SDK
		final Set<String> platformPackages = new HashSet<String>(Arrays.asList(
				"android",
				"androidx",
				"com.android",
				"dalvik",
				"java",
				"javax",
				"junit.framework",
				"junit.runner",
				"org.apache",
				"org.json",
				"org.w3c",
				"org.xml",
				"org.xmlpull"));
		boolean isPlatform = false;
		for (String pkg : platformPackages) {
			if (frameClassName.startsWith(pkg + ".")) {
				isPlatform = true;
				break;
			}
		}
		return isPlatform;
	}

	/**
	 * Frames without a file name return false; otherwise true when the name starts with any known
	 * SDK name.
	 */
	private boolean hasSdkFileName(StackTraceElement frame) {
		String sdkNamePrefix = null;
		String frameFileName = frame.getFileName();
		if (null == frameFileName) {
			return false;
		}
		for (String sdkPart : SdksMapping.getAllSdkNames()) {
			if (frameFileName.startsWith(sdkPart)) {
				sdkNamePrefix = sdkPart;
				break;
			}
		}
		if (null != sdkNamePrefix) {
			return true;
		}
		return false;
	}

	private boolean isSafeDKPartial(StackTraceElement frame) {
		String className = frame.getClassName();

		// SPECIAL_PACKAGE classes need no file-name check; a PARTIALS_PACKAGE frame that fails
		// that check still reaches the marker test below.
		if (className.startsWith(SPECIAL_PACKAGE)) {
			return true;
		} else if (className.startsWith(PARTIALS_PACKAGE) && hasSdkFileName(frame)) {
			// partials count only when the frame's file name matches a known SDK
			return true;
		}
		// a method name containing the marker identifies a partial
		if (frame.getMethodName().contains(SAFEDK_METHOD_MARKER)) {
			return true;
		}
		return false;
	}

	/**
	 * Needs both the internal prefix and an exact read, write or close name. Partial classes share
	 * this prefix, but classifyFrame tests partials first unless told to ignore them.
	 */
	private boolean isSafeDKInternal(StackTraceElement frame) {
		if (frame.getClassName().startsWith(INTERNAL_PACKAGE)) {
			if (IO_METHOD_NAMES.contains(frame.getMethodName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe;
	 * Locale.ENGLISH fixes digits whatever the device locale, and format treats the Long as
	 * milliseconds.
	 */
	private String currentTimestamp() {
		SimpleDateFormat dateFormat = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.ENGLISH);
		return dateFormat.format(System.currentTimeMillis());
	}

	public CrashReportBuilder() {

		if (null != SafeDK.getInstance()) {
			context = SafeDK.getInstance().g();
		}
	}

	public CrashReportBuilder(Context context) {
		this.context = context;
	}
}
