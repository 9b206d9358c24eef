/*
 * Runs one media-selection request at a time for a web session and answers it with local file
 * paths or page blob URLs. choose parses the options and may show a dialog for source and original
 * size. It then starts the system picker or camera, requesting camera permission first if needed,
 * and the host activity must route its result, permission and destroy callbacks back here. Picked
 * items are copied into a per-request cache directory and validated or recompressed on a single
 * background thread. Shared static state tracks the busy lease, leases by "session:request" key,
 * and leases awaiting results by request code. Cleanup waits until no result or processing is
 * pending.
 */
package com.ixvabex.island;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * All members are static and the shared maps are touched from the UI thread, so one process-wide
 * request at a time is enforced through the busy field and the two request-code maps.
 */
final class CustomerServiceMedia {
    /**
     * Longest wait for the page to answer any single script during a blob transfer; one expiry
     * fails the whole transfer with 500.
     */
    private static final long MEDIA_ACK_TIMEOUT_MS = 30_000L;
	private static final String LOG_TAG = "CustomerService";
	/**
	 * Raw bytes per appended chunk, 196,608; base64 turns each full chunk into 262,144 characters
	 * of script payload.
	 */
	private static final int MEDIA_CHUNK_BYTES = 192 * 1024;
	/**
	 * The code of a request cancelled by the user or by its release. fail() logs it as cancelled
	 * rather than as an error.
	 */
	private static final int MOBILE_REQUEST_CANCELLED = 102;
	/**
	 * One worker thread runs copying, image and video processing, chunk reads and directory
	 * deletion in submission order, so these never overlap with each other.
	 */
	private static final ExecutorService FILES = Executors.newSingleThreadExecutor();
	/**
	 * Holds every lease from choose until cleanWhenIdle removes it, including delivered leases
	 * whose files the page may still use; release finds leases here.
	 */
	private static final Map<String, Lease> LEASES = new HashMap<>();
	/**
	 * Request code to lease for pickers or cameras started with startActivityForResult and not yet
	 * answered.
	 */
	private static final SparseArray<Lease> ACTIVITIES = new SparseArray<>();
	/**
	 * Request code to lease for camera permission requests not yet answered.
	 */
	private static final SparseArray<Lease> PERMISSIONS = new SparseArray<>();
	/**
	 * The lease that blocks new choose calls; it can stay set after delivery until onReply,
	 * release, cancel or abandon clears it.
	 */
	private static Lease busy;
	/**
	 * Last request code handed out; requestCode cycles it within 42,000 to 60,000.
	 */
	private static int nextCode = 42_000;
	
	private CustomerServiceMedia() {
	}
	/**
	 * Entry point for a page request: every outcome ends in exactly one owner.media reply for this
	 * request id, either here, in fail, or in deliver.
	 */
	static void choose(CustomerServiceWebView.Session owner, String requestId, String rawOptions) {
		long started = SystemClock.elapsedRealtime();
		logStage(owner.id, started, "media-request", "begin");
		// A pending permission or picker result also counts as busy, so a stale registration left
		// in either map would reject every later request with 409.
		if (busy != null || ACTIVITIES.size() != 0 || PERMISSIONS.size() != 0) {
			logStage(owner.id, started, "media-request", "busy");
			owner.media(requestId, 409, "Media selection or upload is busy", new JSONArray());
			return;
		}

		Options options;
		try {
			options = Options.parse(rawOptions);
		} catch (CustomerServiceMedia.MediaFailure failure) {
			logFailure(owner.id, started, "media-options", failure.code, failure);
			owner.media(requestId, failure.code, failure.getMessage(), new JSONArray());
			return;
		}
		// The lease is marked busy and put in LEASES before the directory exists, so a failure
		// below still goes through fail and cleanWhenIdle and removes the key.
		Lease lease = new Lease(owner, requestId, options, started);
		logStage(lease, "media-options", "accepted");
		busy = lease;
		LEASES.put(lease.key, lease);
		try {
			// A random subdirectory of the app cache keeps each request's files apart; mkdirs
			// returning false is treated as the cache being unusable.
			lease.directory = new File(owner.activity.getCacheDir(), "customer-service/" + UUID.randomUUID());
			if (!lease.directory.mkdirs()) throw new IOException("Cache unavailable");
			logStage(lease, "media-cache", "created");
			presentOptions(lease);
		} catch (SecurityException failure) {
			fail(lease, 403, "Media access denied");
		} catch (Exception failure) {
			fail(lease, 500, "Media selection could not start");
		}
	}
	/**
	 * Shows the dialog only when it has something to ask. Example: image album request with
	 * album_with_camera true and both sizes allowed on API 35 shows the checkbox plus Album and
	 * Camera buttons; the same request on API 36 or later skips the dialog and opens the album
	 * with useOriginal left false.
	 */
	private static void presentOptions(Lease lease) {
		final Options options = lease.options;
		logStage(lease, "picker", "begin");
		final boolean photoPolicy = Build.VERSION.SDK_INT >= 36 && !options.video && !options.camera;
		final boolean showSource = !options.video && !options.camera && options.albumWithCamera && !photoPolicy;
		final boolean showOriginal = !options.video && options.original && options.compressed && !photoPolicy;
		if (!showSource && !showOriginal) {
			launch(lease, options.camera);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(lease.owner.activity);
		if (showOriginal) {
			LinearLayout content = new LinearLayout(lease.owner.activity);
			// Converts 20 dp of padding to pixels with the screen density.
			int spacing = Math.round(20f * lease.owner.activity.getResources().getDisplayMetrics().density);
			content.setPadding(spacing, spacing, spacing, spacing);
			CheckBox original = new CheckBox(lease.owner.activity);
			original.setText(text(lease, "customer_service_media_original"));
			// The checkbox writes straight into the lease; if it is never touched, the value set
			// in the Lease constructor stands.
			original.setOnCheckedChangeListener((view, checked) -> lease.useOriginal = checked);
			content.addView(original);
			builder.setView(content);
		}
		if (showSource) {
			builder.setPositiveButton(text(lease, "customer_service_media_album"), (dialog, which) -> launch(lease, false));
			builder.setNeutralButton(text(lease, "customer_service_media_camera"), (dialog, which) -> launch(lease, true));
		} else {
			// With only the checkbox shown, OK opens the source the page asked for.
			builder.setPositiveButton(android.R.string.ok, (dialog, which) -> launch(lease, options.camera));
		}
		// Both the Cancel button and a back-press or outside touch answer the page with the
		// cancelled code 102.
		builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> fail(lease, MOBILE_REQUEST_CANCELLED, "Cancelled"));
		builder.setOnCancelListener(dialog -> fail(lease, MOBILE_REQUEST_CANCELLED, "Cancelled"));
		// The dialog is kept so dismissPicker can close it when the request is released.
		lease.chooser = builder.show();
	}
	/**
	 * Looks up a string resource by name at run time; an unknown name gives id 0, for which
	 * getString throws, and in choose that becomes the 500 reply.
	 */
	private static String text(Lease lease, String name) {
		Activity activity = lease.owner.activity;
		int id = activity.getResources().getIdentifier(name, "string", activity.getPackageName());
		return activity.getString(id);
	}
	/**
	 * Called from the dialog and again after a permission grant, so validity is rechecked first:
	 * the page may have dropped the request while the dialog or permission prompt was open.
	 */
	private static void launch(Lease lease, boolean camera) {
		if (!lease.valid()) {
			abandon(lease);
			return;
		}
		lease.chooser = null;
		lease.camera = camera;
		logStage(lease, "picker-launch", camera ? "camera" : "album");
		Activity activity = lease.owner.activity;
		try {
			// Without camera permission the method stops after asking for it; onPermissionResult
			// calls launch again with camera true once the user answers.
			if (camera && activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				int code = requestCode();
				lease.permissionCode = code;
				PERMISSIONS.put(code, lease);
				activity.requestPermissions(new String[] {Manifest.permission.CAMERA}, code);
				return;
			}
			Intent intent;
			if (camera) {
				// The camera writes its JPEG into the lease directory through the app's
				// FileProvider, so the output is later read as a plain file.
				lease.capture = new File(lease.directory, "camera.jpg");
				lease.captureUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", lease.capture);
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, lease.captureUri);
				// Putting the output URI in ClipData lets the read and write grant flags reach the
				// camera app for that URI.
				intent.setClipData(ClipData.newRawUri("image", lease.captureUri));
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			} else {
				String mime = lease.options.video ? "video/*" : "image/*";
				// Images on API 33 or later use the system photo picker, capped at the platform
				// maximum; if nothing handles it, or for video or older releases, a document
				// picker is used.
				if (!lease.options.video && Build.VERSION.SDK_INT >= 33) {
					intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
					intent.setType(mime);
					if (lease.options.count > 1) intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, Math.min(lease.options.count, MediaStore.getPickImagesMaxLimit()));
					if (intent.resolveActivity(activity.getPackageManager()) == null) intent = documentIntent(mime, lease.options.count);
				} else {
					intent = documentIntent(mime, lease.options.count);
				}
			}
			// The code is registered before starting the activity so onActivityResult can find the
			// lease; the catch blocks below remove it again if starting throws.
			int code = requestCode();
			lease.activityCode = code;
			ACTIVITIES.put(code, lease);
			activity.startActivityForResult(intent, code);
		} catch (ActivityNotFoundException failure) {
			// Both registrations are cleared, because a leftover code would keep choose reporting
			// busy and stop cleanWhenIdle from finishing.
			clearActivity(lease);
			clearPermission(lease);
			// A missing camera app reports 500 and a missing picker reports 501.
			fail(lease, camera ? 500 : 501, "System media application unavailable");
		} catch (SecurityException failure) {
			clearActivity(lease);
			clearPermission(lease);
			fail(lease, 403, "Media access denied");
		} catch (RuntimeException failure) {
			clearActivity(lease);
			clearPermission(lease);
			fail(lease, 500, "Media selection could not start");
		}
	}
	private static Intent documentIntent(String mime, int count) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.setType(mime);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, count > 1);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}
	/**
	 * Advances the counter, wrapping 60,000 back to 42,000, and skips codes still held in either
	 * map. Example: after 59,999 come 60,000 and then 42,000.
	 */
	private static int requestCode() {
		do {
			nextCode = nextCode >= 60_000 ? 42_000 : nextCode + 1;
		} while (ACTIVITIES.get(nextCode) != null || PERMISSIONS.get(nextCode) != null);
		return nextCode;
	}
	/**
	 * Results for another activity instance are ignored, since that instance did not make the
	 * request.
	 */
	static void onPermissionResult(Activity activity, int code, int[] results) {
		Lease lease = PERMISSIONS.get(code);
		if (lease == null || lease.owner.activity != activity) return;
		// The registration is removed before any branch so cleanWhenIdle is no longer blocked by
		// it.
		clearPermission(lease);
		if (!lease.valid()) {
			abandon(lease);
			return;
		}
		// An empty result array means the permission prompt was interrupted, which is reported as
		// a cancel rather than a denial.
		if (results == null || results.length == 0) {
			logStage(lease, "permission", "cancelled");
			fail(lease, MOBILE_REQUEST_CANCELLED, "Cancelled");
			return;
		}
		// Only one permission was requested, so the first result decides.
		if (results[0] == PackageManager.PERMISSION_GRANTED) {
			logStage(lease, "permission", "granted");
			launch(lease, true);
		} else {
			logStage(lease, "permission", "denied");
			fail(lease, 403, "Camera permission denied");
		}
	}
	/**
	 * Maps a picker or camera result back to its lease; the camera's URI grant is revoked as soon
	 * as it returns, whatever the outcome.
	 */
	static void onActivityResult(Activity activity, int code, int result, Intent data) {
		Lease lease = ACTIVITIES.get(code);
		if (lease == null || lease.owner.activity != activity) return;
		clearActivity(lease);
		revokeCamera(lease);
		if (!lease.valid()) {
			abandon(lease);
			return;
		}
		if (result != Activity.RESULT_OK) {
			logStage(lease, "picker-result", "cancelled");
			fail(lease, MOBILE_REQUEST_CANCELLED, "Cancelled");
			return;
		}
		logStage(lease, "picker-result", "received");
		List<Uri> uris = new ArrayList<>();
		if (lease.camera) {
			// A camera that reports OK but leaves no file or an empty file is treated as a failure
			// rather than an empty selection.
			if (lease.capture == null || !lease.capture.isFile() || lease.capture.length() == 0L) {
				logStage(lease, "provider", "camera-output-unavailable");
				fail(lease, 500, "Camera output unavailable");
				return;
			}
			uris.add(Uri.fromFile(lease.capture));
		} else if (data != null && data.getClipData() != null) {
			ClipData clip = data.getClipData();
			for (int index = 0; index < clip.getItemCount(); index++) uris.add(clip.getItemAt(index).getUri());
		} else if (data != null && data.getData() != null) {
			uris.add(data.getData());
		}
		// Zero items or more than the requested count is rejected. Example: count 3 and four
		// returned URIs gives 400.
		if (uris.isEmpty() || uris.size() > lease.options.count) {
			logStage(lease, "picker-result", "invalid-count");
			fail(lease, 400, "Invalid media selection count");
			return;
		}
		for (Uri uri : uris) {
			// Only picker URIs are scheme-checked; the camera URI is built locally from the
			// capture file.
			if (!lease.camera && !isReadableUri(uri)) {
				logStage(lease, "provider", "unsupported-uri");
				fail(lease, 400, "Unsupported media location");
				return;
			}
		}
		// processing is set before queueing so cleanWhenIdle will not delete the directory while
		// the worker still uses it.
		lease.processing = true;
		FILES.execute(() -> process(lease, uris));
	}
	/**
	 * Runs on the worker thread and posts exactly one outcome back to the UI thread; errors stop
	 * at the first failing item, and results for earlier items are discarded.
	 */
	private static void process(Lease lease, List<Uri> uris) {
		JSONArray files = new JSONArray();
		String stage = "media-copy";
		int errorCode = 0;
		String errorMessage = "ok";
		// A lengths array means the files go to the page as blobs: the session needs mediaBlobApi,
		// and for video also videoBlobEnabled; null means plain paths are delivered.
		long[] lengths = lease.owner.mediaBlobApi != null && (!lease.options.video || lease.owner.videoBlobEnabled)
				? new long[uris.size()] : null;
		try {
			for (int index = 0; index < uris.size(); index++) {
				ensureNotCancelled(lease);
				logStage(lease, "media-copy", "begin");
				File copied = copy(lease, uris.get(index), index);
				logStage(lease, "media-copy", "success");
				stage = lease.options.video ? "video-validate" : "image-process";
				logStage(lease, stage, "begin");
				JSONObject file = lease.options.video ? video(lease, copied) : image(lease, copied, index);
				files.put(file);
				// The length is taken from the returned path because image processing may have
				// written a new, smaller file.
				if (lengths != null) lengths[index] = new File(file.getString("path")).length();
				logStage(lease, stage, "success");
			}
		} catch (MediaFailure failure) {
			errorCode = failure.code;
			errorMessage = failure.getMessage();
			if (errorCode == MOBILE_REQUEST_CANCELLED) {
				logStage(lease, stage, "cancelled");
			} else {
				logFailure(lease, stage, errorCode, failure);
			}
		} catch (SecurityException failure) {
			errorCode = 403;
			errorMessage = "Media access denied";
			logFailure(lease, stage, errorCode, failure);
		} catch (Exception | OutOfMemoryError failure) {
			errorCode = 500;
			errorMessage = "Media processing failed";
			logFailure(lease, stage, errorCode, failure);
		}
		final int resultCode = errorCode;
		final String resultMessage = errorMessage;
		CustomerServiceWebView.UI.post(() -> {
			lease.processing = false;
			// A lease released or cancelled while processing is dropped without a reply; abandon
			// can now clean up because processing was just cleared.
			if (!lease.valid() || lease.releaseRequested) {
				logStage(lease, "media-handoff", "stale");
				abandon(lease);
			} else if (resultCode != 0) {
				fail(lease, resultCode, resultMessage);
			} else if (lengths != null) {
				lease.transfer = new MediaTransfer(lease, files, lengths);
				lease.transfer.beginFile();
			} else {
				deliver(lease, files);
			}
		});
	}
	/**
	 * delivered makes cancel leave this lease and its files in place; busy stays set until the
	 * page's reply or release clears it.
	 */
	private static void deliver(Lease lease, JSONArray files) {
		lease.delivered = true;
		logStage(lease, "media-handoff", "delivered");
		lease.owner.media(lease.requestId, 0, "ok", files);
	}
	/**
	 * Copies into selected-N with no extension, checking for cancellation after every 64 KiB read;
	 * file() adds the extension later.
	 */
	private static File copy(Lease lease, Uri uri, int index) throws IOException, MediaFailure {
		File output = new File(lease.directory, "selected-" + index);
		try (InputStream input = openInput(lease, uri); FileOutputStream stream = new FileOutputStream(output)) {
			if (input == null) throw new IOException("Media unavailable");
			byte[] buffer = new byte[64 * 1024];
			int read;
			while ((read = input.read(buffer)) != -1) {
				ensureNotCancelled(lease);
				stream.write(buffer, 0, read);
			}
		}
		if (output.length() == 0L) throw new MediaFailure(500, "Media is empty");
		return output;
	}
	/**
	 * The camera path ignores the URI and reads the capture file; file URIs are opened by path and
	 * content URIs through the content resolver.
	 */
	private static InputStream openInput(Lease lease, Uri uri) throws IOException, MediaFailure {
		if (lease.camera) {
			if (lease.capture == null) throw new MediaFailure(500, "Camera output unavailable");
			return new FileInputStream(lease.capture);
		}
		if (!isReadableUri(uri)) throw new MediaFailure(400, "Unsupported media location");
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			String path = uri.getPath();
			if (path == null || path.length() == 0) throw new MediaFailure(400, "Unsupported media location");
			return new FileInputStream(path);
		}
		InputStream input = lease.owner.activity.getContentResolver().openInputStream(uri);
		if (input == null) throw new IOException("Media unavailable");
		return input;
	}
	/**
	 * Accepts only content and file schemes, compared without regard to case; null URIs or schemes
	 * are rejected.
	 */
	private static boolean isReadableUri(Uri uri) {
		if (uri == null || uri.getScheme() == null) return false;
		String scheme = uri.getScheme();
		return "content".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme);
	}
	/**
	 * Reads only the header first to learn size and type, then returns the copy unchanged or
	 * writes a subsampled, upright JPEG or PNG at quality 60. Example: a 2 MB 4000x3000 JPEG with
	 * orientation 6 decodes at sample size 2 to 2000x1500, is rotated to 1500x2000, and is saved
	 * as image-0.jpg.
	 */
	private static JSONObject image(Lease lease, File file, int index) throws IOException, MediaFailure {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
		String mime = normalizeMime(bounds.outMimeType);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || mime == null || !mime.startsWith("image/")) throw new MediaFailure(400, "Selected file is not a supported image");
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		// EXIF is not read for GIFs; any read error leaves the orientation normal.
		if (!"image/gif".equals(mime)) {
			try {
				ExifInterface exif = new ExifInterface(file.getAbsolutePath());
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			} catch (IOException ignored) {
			}
		}
		int width = bounds.outWidth;
		int height = bounds.outHeight;
		// EXIF values 5 to 8 (transpose, rotate 90, transverse, rotate 270) turn the picture a
		// quarter turn, so the reported width and height are swapped.
		if (orientation >= ExifInterface.ORIENTATION_TRANSPOSE && orientation <= ExifInterface.ORIENTATION_ROTATE_270) {
			width = bounds.outHeight;
			height = bounds.outWidth;
		}
		// The copy is kept as is when the user chose original, for GIFs, and for files under 100
		// KiB; its size is still reported in upright orientation.
		if (lease.useOriginal || "image/gif".equals(mime) || file.length() < 100L * 1024L) {
			return file(file, mime, width, height);
		}
		ensureNotCancelled(lease);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight);
		Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (decoded == null) throw new MediaFailure(500, "Image could not be decoded");
		Bitmap oriented = decoded;
		try {
			Matrix matrix = orientationMatrix(orientation);
			if (!matrix.isIdentity()) {
				oriented = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
			}
			boolean alpha = oriented.hasAlpha();
			File output = new File(lease.directory, "image-" + index + (alpha ? ".png" : ".jpg"));
			try (FileOutputStream stream = new FileOutputStream(output)) {
				// A bitmap with alpha is written as PNG to keep transparency; JPEG is used
				// otherwise.
				if (!oriented.compress(alpha ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 60, stream)) {
					throw new MediaFailure(500, "Image compression failed");
				}
			}
			return file(output, alpha ? "image/png" : "image/jpeg", oriented.getWidth(), oriented.getHeight());
		} finally {
			// decoded and oriented can be the same object when no transform was needed, so each
			// bitmap is recycled once, including when compression throws.
			if (oriented != decoded) oriented.recycle();
			decoded.recycle();
		}
	}
	/**
	 * Picks the decode sample size from the even-rounded dimensions and the short-to-long ratio.
	 * Examples: 4000x3000 (ratio 0.75) gives 2; 12000x9000 gives 12000/1280 = 9; 1080x1920 (ratio
	 * exactly 0.5625) takes the middle branch and gives 1920/1280 = 1; 3000x6000 (ratio 0.5) gives
	 * ceil(3000/1280) = 3.
	 */
	static int sampleSize(int width, int height) {
		width += width % 2;
		height += height % 2;
		int long_edge = Math.max(width, height);
		int short_edge = Math.min(width, height);
		double ratio = (double) short_edge / long_edge;
		int target_short_edge;
		if (ratio > 0.5625) {
			if (long_edge < 1664) return 1;
			if (long_edge < 4990) return 2;
			if (long_edge < 10240) return 4;
			target_short_edge = 1280;
		} else if (ratio > 0.5) {
			target_short_edge = 1280;
		} else {
			// Very elongated images are scaled by their short edge only.
			return Math.max(1, (int) Math.ceil(short_edge / 1280.0));
		}
		// Integer division rounds down, and the result is never below 1.
		return Math.max(1, long_edge / target_short_edge);
	}
	/**
	 * Builds the transform that makes an EXIF-oriented image upright; normal and unknown values
	 * leave the identity matrix, which image() skips.
	 */
	private static Matrix orientationMatrix(int orientation) {
		Matrix matrix = new Matrix();
		switch (orientation) {
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
			case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
			case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(270); break;
			default: break;
		}
		return matrix;
	}
	/**
	 * Accepts the copied file only if metadata says it has a video track of a video MIME type and
	 * its duration fits; the file itself is never re-encoded.
	 */
	private static JSONObject video(Lease lease, File file) throws IOException, MediaFailure {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getAbsolutePath());
			String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
			String mime = normalizeMime(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
			if (!"yes".equalsIgnoreCase(hasVideo) || mime == null || !mime.startsWith("video/")) throw new MediaFailure(400, "Selected file is not a supported video");
			// Missing duration or size metadata makes the parse throw NumberFormatException, which
			// process reports as 500.
			long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			// max_duration is in seconds and the metadata in milliseconds. Example: 300 allows up
			// to 300,000 ms.
			if (duration <= 0 || duration > lease.options.maxDuration * 1_000L) throw new MediaFailure(400, "Video duration exceeds the requested limit");
			int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
			int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
			String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
			// Only 90 and 270 degree rotation swaps the reported dimensions.
			if ("90".equals(rotation) || "270".equals(rotation)) {
				int swap = width;
				width = height;
				height = swap;
			}
			if (width <= 0 || height <= 0) throw new MediaFailure(500, "Video dimensions unavailable");
			// The compressed flag is only logged; the original video is returned.
			if (lease.options.videoCompressed) {
				logStage(lease, "video-compress", "requested-original");
			}
			return file(file, mime, width, height);
		} finally {
			retriever.release();
		}
	}
	/**
	 * Checks the output, adds an extension from the MIME type when the name has none (selected-0
	 * with image/jpeg becomes selected-0.jpg), and builds the JSON entry sent to the page. An
	 * unknown MIME type leaves the name unchanged.
	 */
	private static JSONObject file(File file, String mime, int width, int height) throws IOException, MediaFailure {
		mime = normalizeMime(mime);
		if (!file.isFile() || file.length() == 0L || mime == null || width <= 0 || height <= 0) throw new MediaFailure(500, "Media output unavailable");
		if (!file.getName().contains(".")) {
			String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
			if (extension != null) {
				File renamed = new File(file.getParentFile(), file.getName() + "." + extension);
				if (!file.renameTo(renamed)) throw new IOException("Media file could not be finalized");
				file = renamed;
			}
		}
		JSONObject result = new JSONObject();
		CustomerServiceWebView.put(result, "path", file.getAbsolutePath());
		CustomerServiceWebView.put(result, "mime_type", mime);
		CustomerServiceWebView.put(result, "width", width);
		CustomerServiceWebView.put(result, "height", height);
		return result;
	}
	private static String normalizeMime(String value) {
		if (value == null) return null;
		value = value.trim().toLowerCase(Locale.ROOT);
		int separator = value.indexOf('/');
		return separator <= 0 || separator == value.length() - 1 || value.endsWith("/*") ? null : value;
	}
	/**
	 * cancelled is volatile, so a cancel made on the UI thread is seen by the worker at its next
	 * check.
	 */
	private static void ensureNotCancelled(Lease lease) throws MediaFailure {
		if (lease.cancelled) throw new MediaFailure(MOBILE_REQUEST_CANCELLED, "Cancelled");
	}
	/**
	 * Replies with the error only while the page still waits for this request, then releases the
	 * lease; busy is left for onReply, release or abandon to clear.
	 */
	private static void fail(Lease lease, int code, String message) {
		if (code == MOBILE_REQUEST_CANCELLED) logStage(lease, "media-reply", "cancelled");
		else logResult(lease, "media-reply", "error", code);
		if (lease.valid()) lease.owner.media(lease.requestId, code, message, new JSONArray());
		lease.releaseRequested = true;
		cleanWhenIdle(lease);
	}
	/**
	 * Clears busy when the given session and request match the busy lease; if that lease is still
	 * streaming blobs, the transfer is also abandoned and its files cleaned.
	 */
	static void onReply(int sessionId, String requestId) {
		if (busy != null && busy.owner.id == sessionId && busy.requestId.equals(requestId)) {
			if (busy.transfer != null) abandon(busy);
			else busy = null;
		}
	}
	/**
	 * Releases a request by session and id. If its lease is already gone, busy is cleared only
	 * when the session no longer holds the request. Otherwise the lease is cancelled, its dialog
	 * or picker closed, and its files deleted once nothing is pending.
	 */
	static void release(int sessionId, String requestId) {
		Lease lease = LEASES.get(sessionId + ":" + requestId);
		if (lease == null) {
			if (busy != null && busy.owner.id == sessionId && busy.requestId.equals(requestId) && !busy.owner.hasRequest(requestId)) {
				busy = null;
			}
			return;
		}
		lease.releaseRequested = true;
		lease.cancelled = true;
		dismissPicker(lease);
		// A lease with a reply still owed to a live request keeps busy until that reply is
		// acknowledged.
		if (busy == lease && (lease.transfer != null || !lease.owner.hasRequest(requestId))) busy = null;
		cleanWhenIdle(lease);
	}
	/**
	 * Stops every lease of one session. Undelivered leases are released and cleaned; delivered
	 * ones keep their files and stay in LEASES until released.
	 */
	static void cancel(CustomerServiceWebView.Session owner) {
		if (busy != null && busy.owner == owner && (!busy.delivered || busy.releaseRequested)) busy = null;
		// Iterates over a copy because cleanWhenIdle removes entries from LEASES.
		for (Lease lease : new ArrayList<>(LEASES.values())) {
			if (lease.owner != owner) continue;
			lease.cancelled = true;
			dismissPicker(lease);
			if (!lease.delivered) {
				lease.releaseRequested = true;
				if (busy == lease) busy = null;
				cleanWhenIdle(lease);
			}
		}
	}
	/**
	 * Walks each map backwards because removeAt shifts later entries; codes are zeroed so
	 * cleanWhenIdle stops waiting for results that can no longer arrive.
	 */
	static void onActivityDestroyed(Activity activity) {
		for (int index = PERMISSIONS.size() - 1; index >= 0; index--) {
			Lease lease = PERMISSIONS.valueAt(index);
			if (lease.owner.activity == activity) {
				PERMISSIONS.removeAt(index);
				lease.permissionCode = 0;
				abandon(lease);
			}
		}
		for (int index = ACTIVITIES.size() - 1; index >= 0; index--) {
			Lease lease = ACTIVITIES.valueAt(index);
			if (lease.owner.activity == activity) {
				ACTIVITIES.removeAt(index);
				lease.activityCode = 0;
				revokeCamera(lease);
				abandon(lease);
			}
		}
	}
	/**
	 * Cancels and releases a lease without replying to the page.
	 */
	private static void abandon(Lease lease) {
		lease.cancelled = true;
		lease.releaseRequested = true;
		if (busy == lease) busy = null;
		cleanWhenIdle(lease);
	}
	/**
	 * Closes the option dialog without triggering the cancel reply, and asks the activity to
	 * finish a running picker; the code stays registered until its result arrives and lets cleanup
	 * finish.
	 */
	private static void dismissPicker(Lease lease) {
		if (lease.chooser != null) {
			lease.chooser.setOnCancelListener(null);
			lease.chooser.dismiss();
			lease.chooser = null;
		}
		if (lease.activityCode != 0) {
			lease.owner.activity.finishActivity(lease.activityCode);
			revokeCamera(lease);
		}
	}
	private static void clearActivity(Lease lease) {
		if (lease.activityCode != 0) {
			ACTIVITIES.remove(lease.activityCode);
			lease.activityCode = 0;
		}
	}
	private static void clearPermission(Lease lease) {
		if (lease.permissionCode != 0) {
			PERMISSIONS.remove(lease.permissionCode);
			lease.permissionCode = 0;
		}
	}
	/**
	 * Withdraws the camera's grant on the capture URI; clearing the field keeps later calls from
	 * revoking twice.
	 */
	private static void revokeCamera(Lease lease) {
		if (lease.captureUri != null) {
			lease.owner.activity.revokeUriPermission(lease.captureUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			lease.captureUri = null;
		}
	}
	/**
	 * Acts only on released leases. A live transfer is discarded at once, but deletion waits while
	 * processing or while a picker or permission result is pending; the paths that clear those
	 * call here again.
	 */
	private static void cleanWhenIdle(Lease lease) {
		if (!lease.releaseRequested) return;
		if (lease.transfer != null) lease.transfer.discard();
		if (lease.processing || lease.activityCode != 0 || lease.permissionCode != 0) return;
		LEASES.remove(lease.key);
		if (lease.directory == null) return;
		File directory = lease.directory;
		// Clearing the field before queueing keeps a second call from deleting the same directory
		// twice; the delete runs on the worker after any queued work.
		lease.directory = null;
		FILES.execute(() -> {
			if (!deleteDirectory(directory)) logResult(lease, "media-cache", "cleanup-failed", 500);
		});
	}
	/**
	 * Deletes a tree bottom-up and returns false if anything remains. Entries that vanish
	 * meanwhile count as deleted; an unlistable directory that still exists counts as failed.
	 */
	private static boolean deleteDirectory(File directory) {
		File[] children = directory.listFiles();
		if (children == null && directory.exists()) return false;
		boolean deleted = true;
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) deleted &= deleteDirectory(child);
				else if (!child.delete() && child.exists()) deleted = false;
			}
		}
		return directory.delete() || !directory.exists() ? deleted : false;
	}
	private static void logStage(Lease lease, String stage, String result) {
		logStage(lease.owner.id, lease.startedAt, stage, result);
	}
	/**
	 * Elapsed time is measured from the request start and clamped at zero.
	 */
	private static void logStage(int sessionId, long startedAt, String stage, String result) {
		long elapsed = Math.max(0L, SystemClock.elapsedRealtime() - startedAt);
		Log.i(LOG_TAG, "Session: " + sessionId + ", Stage: " + stage
				+ ", ElapsedMs: " + elapsed + ", Result: " + result);
	}
	private static void logFailure(Lease lease, String stage, int code, Throwable failure) {
		logFailure(lease.owner.id, lease.startedAt, stage, code, failure);
	}
	/**
	 * Only the exception's class name is logged, not its message.
	 */
	private static void logFailure(int sessionId, long startedAt, String stage, int code, Throwable failure) {
		long elapsed = Math.max(0L, SystemClock.elapsedRealtime() - startedAt);
		String exception = failure == null ? "none" : failure.getClass().getName();
		Log.w(LOG_TAG, "Session: " + sessionId + ", Stage: " + stage
				+ ", ElapsedMs: " + elapsed + ", Result: failed"
				+ ", Code: " + code + ", Exception: " + exception);
	}
	private static void logResult(Lease lease, String stage, String result, int code) {
		long elapsed = Math.max(0L, SystemClock.elapsedRealtime() - lease.startedAt);
		Log.w(LOG_TAG, "Session: " + lease.owner.id + ", Stage: " + stage
				+ ", ElapsedMs: " + elapsed + ", Result: " + result + ", Code: " + code);
	}
	/**
	 * State of one media request. It changes on the UI thread, except cancelled, which the worker
	 * also reads. Code fields hold 0 when nothing is pending; real codes are never below 42,000.
	 */
	private static final class Lease {
		final CustomerServiceWebView.Session owner;
		final String requestId;
		final Options options;
		final long startedAt;
		final String key;
		boolean camera;
		boolean useOriginal;
		File directory;
		File capture;
		Uri captureUri;
		int activityCode;
		int permissionCode;
		volatile boolean cancelled;
		boolean processing;
		boolean delivered;
		boolean releaseRequested;
		AlertDialog chooser;
		MediaTransfer transfer;
		Lease(CustomerServiceWebView.Session owner, String requestId, Options options, long startedAt) {
			this.owner = owner;
			this.requestId = requestId;
			this.options = options;
			this.startedAt = startedAt;
			key = owner.id + ":" + requestId;
			// Original size is preselected only when the page allowed original and not compressed.
			useOriginal = options.original && !options.compressed;
		}
		/**
		 * A lease stays usable only while it is not cancelled and the session still tracks its
		 * request id.
		 */
		boolean valid() {
			return !cancelled && owner.hasRequest(requestId);
		}
	}
	// Hands processed files to the page as blobs, streaming each file in base64 chunks.
	private static final class MediaTransfer {
		private static final long TIMEOUT_MS = MEDIA_ACK_TIMEOUT_MS;
		private static final int CHUNK_BYTES = MEDIA_CHUNK_BYTES;
		private final Lease lease;
		private final JSONArray files;
		private final long[] lengths;
		/**
		 * The document is captured when the transfer starts and passed to every guarded call.
		 */
		private final String document;
		private final String request;
		/**
		 * A single Runnable instance, so the removeCallbacks in evaluate cancels exactly the
		 * timeout posted for the current call.
		 */
		private final Runnable timeout = this::failed;
		private RandomAccessFile input;
		private byte[] buffer;
		private int index;

		MediaTransfer(Lease lease, JSONArray files, long[] lengths) {
			this.lease = lease;
			this.files = files;
			this.lengths = lengths;
			document = lease.owner.document;
			// JSONObject.quote yields a quoted, escaped string literal usable directly inside the
			// script.
			request = JSONObject.quote(lease.requestId);
		}

		void beginFile() {
			if (index == files.length()) {
				lease.transfer = null;
				deliver(lease, files);
				return;
			}
			String mime = files.optJSONObject(index).optString("mime_type");
			// Example script before guarding: begin("r1",0,"image/jpeg",500000).
			String script = "begin(" + request + "," + index + "," + JSONObject.quote(mime) + "," + lengths[index] + ")";
			evaluate(guard(script), this::nextChunk);
		}

		private void nextChunk(String value) {
			nextChunk(value, 0L);
		}

		/**
		 * offset is the next byte to send. Example: a 500,000-byte file goes out as 196,608,
		 * 196,608 and 106,784 bytes, and then offset equals the length and finish is called.
		 */
		private void nextChunk(String value, long offset) {
			if (!"true".equals(value)) {
				failed();
				return;
			}
			String prefix = request + "," + index;
			long length = lengths[index];
			if (offset == length) {
				evaluate(guard("finish(" + prefix + ")"), this::finishedFile);
				return;
			}
			String path = files.optJSONObject(index).optString("path");
			// The cast cannot overflow because size is at most CHUNK_BYTES.
			int size = (int) Math.min(CHUNK_BYTES, length - offset);
			FILES.execute(() -> {
				// A read queued before a cancel is dropped without a reply.
				if (lease.cancelled) return;
				try {
					// The file is opened once per file and read sequentially without seeking, so
					// chunks must be requested strictly in order.
					if (input == null) input = new RandomAccessFile(path, "r");
					// A length different from the one recorded after processing means the file
					// changed, and the transfer fails.
					if (input.length() != length) throw new IOException("Media size changed");
					if (buffer == null) buffer = new byte[CHUNK_BYTES];
					input.readFully(buffer, 0, size);
					// Closing after the last chunk lets the next file open its own input.
					if (offset + size == length) closeInput();
					// NO_WRAP base64 uses only letters, digits, '+', '/' and '=', so it fits in
					// the single-quoted literal without escaping.
					String encoded = Base64.encodeToString(buffer, 0, size, Base64.NO_WRAP);
					String script = guard("append(" + prefix + "," + offset + ",'" + encoded + "')");
					// The shared buffer is already encoded here, and the next read is queued only
					// after the page answers this append.
					CustomerServiceWebView.UI.post(() -> evaluate(script, next -> nextChunk(next, offset + size)));
				} catch (IOException | RuntimeException | OutOfMemoryError failure) {
					// Read failures are sent back to the UI thread because failed touches lease
					// state owned there.
					CustomerServiceWebView.UI.post(this::failed);
				}
			});
		}

		private String guard(String call) {
			return lease.owner.guardMediaCall(document, call);
		}

		private void evaluate(String script, ValueCallback<String> callback) {
			// Nothing runs once this transfer is no longer the lease's current one or the lease
			// became invalid.
			if (!active()) return;
			try {
				// The timeout is armed before evaluation and removed in the callback, so a page
				// that never answers fails after 30 s.
				CustomerServiceWebView.UI.postDelayed(timeout, TIMEOUT_MS);
				lease.owner.webView.evaluateJavascript(script, value -> {
					CustomerServiceWebView.UI.removeCallbacks(timeout);
					if (active()) callback.onReceiveValue(value);
				});
			} catch (RuntimeException | OutOfMemoryError failure) {
				failed();
			}
		}

		private void finishedFile(String value) {
			// evaluateJavascript returns the result JSON-encoded, so the value is parsed as JSON
			// and must be a string that starts with "blob:", the session origin and "/", with at
			// least one more character.
			String prefix = "blob:" + lease.owner.origin + "/";
			try {
				Object parsed = new JSONTokener(value == null ? "null" : value).nextValue();
				if (!(parsed instanceof String) || !((String) parsed).startsWith(prefix)
						|| ((String) parsed).length() <= prefix.length()) {
					failed();
					return;
				}
				JSONObject file = files.optJSONObject(index);
				// The local path is replaced by the blob URL, so the page sees only blob_url for
				// transferred files.
				file.remove("path");
				CustomerServiceWebView.put(file, "blob_url", parsed);
			} catch (JSONException failure) {
				failed();
				return;
			}
			index++;
			beginFile();
		}

		/**
		 * A superseded transfer is silently ignored; an invalid lease is abandoned here.
		 */
		private boolean active() {
			if (lease.transfer != this) return false;
			if (!lease.valid()) {
				abandon(lease);
				return false;
			}
			return true;
		}

		/**
		 * Guarded by active, so a late timeout or a second error after the transfer ended does
		 * nothing.
		 */
		private void failed() {
			if (!active()) return;
			discard();
			fail(lease, 500, "Media processing failed");
		}

		/**
		 * Nulling lease.transfer first makes active false for any callback still in flight;
		 * closing is queued on the worker because only that thread reads the input.
		 */
		void discard() {
			lease.transfer = null;
			CustomerServiceWebView.UI.removeCallbacks(timeout);
			FILES.execute(this::closeInput);
			// The page is asked to drop partial blobs only while the session still holds the
			// request.
			if (lease.owner.hasRequest(lease.requestId)) {
				try {
					lease.owner.webView.evaluateJavascript(guard("discard(" + request + ")"), null);
				} catch (RuntimeException | OutOfMemoryError ignored) {
				}
			}
		}

		void closeInput() {
			if (input == null) return;
			try {
				input.close();
			} catch (IOException ignored) {
			}
			input = null;
		}
	}
	/**
	 * Options parsed from the page's JSON, with snake_case or camelCase keys. Defaults: image from
	 * album, count 1, no camera button, compressed size only, 300 s maximum video length, video
	 * compression off.
	 */
	static final class Options {
		boolean video;
		boolean camera;
		boolean original;
		boolean compressed;
		boolean albumWithCamera;
		int count;
		int maxDuration;
		boolean videoCompressed;
		/**
		 * Any malformed JSON or wrong container type becomes a generic 400. MediaFailure passes
		 * through with its own message, and video capture is refused with 501 only after all other
		 * checks pass.
		 */
		static Options parse(String text) throws MediaFailure {
			try {
				JSONObject value = new JSONObject(text);
				Options options = new Options();
				String selectedType = string(value, key(value, "selected_type", "selectedType"), "image");
				String sourceType = string(value, key(value, "source_type", "sourceType"), "album");
				if (!"image".equals(selectedType) && !"video".equals(selectedType)) throw new MediaFailure(400, "Invalid selected_type");
				if (!"album".equals(sourceType) && !"camera".equals(sourceType)) throw new MediaFailure(400, "Invalid source_type");
				options.video = "video".equals(selectedType);
				options.camera = "camera".equals(sourceType);
				options.count = integer(value, "count", 1);
				// Counts must be 1 to 9; a zero count fails earlier in integer with the number
				// message instead.
				if (options.count < 1 || options.count > 9) throw new MediaFailure(400, "Count must be between 1 and 9");
				options.albumWithCamera = bool(value, key(value, "album_with_camera", "albumWithCamera"), false);
				String sizeKey = key(value, "size_type", "sizeType");
				// An absent or null size list means compressed only; a non-array value throws
				// JSONException and becomes the generic 400.
				JSONArray sizes = value.isNull(sizeKey) ? new JSONArray().put("compressed") : value.getJSONArray(sizeKey);
				for (int index = 0; index < sizes.length(); index++) {
					Object item = sizes.get(index);
					if (!(item instanceof String)) throw new MediaFailure(400, "Invalid size_type");
					// Unknown size strings are ignored, but at least one of original or compressed
					// must appear.
					options.original |= "original".equals(item);
					options.compressed |= "compressed".equals(item);
				}
				if (!options.original && !options.compressed) throw new MediaFailure(400, "Unsupported size_type");
				JSONObject videoType = nestedObject(value, "video_size_type", "videoSizeType");
				options.maxDuration = integer(videoType, "max_duration", "maxDuration", 300);
				if (options.maxDuration <= 0) throw new MediaFailure(400, "Video duration must be positive");
				options.videoCompressed = bool(videoType, "compressed", false);
                if (options.video && options.camera) {
                    throw new MediaFailure(501, "Video capture is not supported");
                }
				return options;
			} catch (JSONException | IllegalArgumentException failure) {
				throw new MediaFailure(400, "Invalid media options");
			}
		}
		/**
		 * Returns the underscored name unless it is absent or null; the camelCase name is then
		 * returned even if it is missing, and the readers fall back to the default.
		 */
		private static String key(JSONObject value, String underscored, String camel) {
			return value.isNull(underscored) ? camel : underscored;
		}
		private static String string(JSONObject value, String name, String fallback) throws JSONException, MediaFailure {
			if (!hasValue(value, name)) return fallback;
			Object item = value.get(name);
			if (!(item instanceof String)) throw new MediaFailure(400, "Invalid media option type");
			return (String) item;
		}
		private static boolean bool(JSONObject value, String name, boolean fallback) throws JSONException, MediaFailure {
			if (!hasValue(value, name)) return fallback;
			Object item = value.get(name);
			if (!(item instanceof Boolean)) throw new MediaFailure(400, "Invalid media option type");
			return (Boolean) item;
		}
		/**
		 * Prefers the underscored key; a value that is not an object makes getJSONObject throw
		 * JSONException.
		 */
		private static JSONObject nestedObject(JSONObject value, String underscored, String camel) throws JSONException, MediaFailure {
			if (hasValue(value, underscored)) return value.getJSONObject(underscored);
			if (hasValue(value, camel)) return value.getJSONObject(camel);
			return new JSONObject();
		}
		/**
		 * Uses the underscored name when it holds a non-null value, else the camelCase one.
		 */
		private static int integer(JSONObject value, String name, String camel, int fallback) throws JSONException, MediaFailure {
			return integer(value, hasValue(value, name) ? name : camel, fallback);
		}
		/**
		 * Accepts only whole numbers from 1 to Integer.MAX_VALUE: 2.0 gives 2, while 2.5, 0, NaN
		 * and infinities give 400.
		 */
		private static int integer(JSONObject value, String name, int fallback) throws JSONException, MediaFailure {
			if (!hasValue(value, name)) return fallback;
			Object item = value.get(name);
			if (!(item instanceof Number)) throw new MediaFailure(400, "Invalid media option type");
			double number = ((Number) item).doubleValue();
			if (!Double.isFinite(number) || number != Math.rint(number) || number < 1 || number > Integer.MAX_VALUE) {
				throw new MediaFailure(400, "Invalid media option number");
			}
			return (int) number;
		}
		private static boolean hasValue(JSONObject value, String name) {
			return value.has(name) && !value.isNull(name);
		}
	}
	/**
	 * Checked exception carrying the reply code; its message is the text sent to the page.
	 */
	static final class MediaFailure extends Exception {
		final int code;
		MediaFailure(int code, String message) {
			super(message);
			this.code = code;
		}
	}
}
