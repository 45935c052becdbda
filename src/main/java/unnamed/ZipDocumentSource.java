package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Class to process ".zip" files by enumerating their contents and delegating
 * to processors for individual files.
 */



public class ZipDocumentSource extends DocumentSource {

	/* Path to the zip file */
	protected String zipPath;
	
	/** Selected entry within the file */
	protected String entryPath;
	
	protected EntryProcessor entryProcessor;

	protected static LayoutResources log = LayoutResources.getInstance();

	protected static String logTag = "ZP";
	
	protected static String zipPrefix = "zip://";
 
	/**
	 * Maps an extension to a processor class. Registering the same extension again replaces the
	 * earlier class.
	 */
	protected static Map<String, Class> processors = new HashMap<String, Class>();
	
	/** The zip file wrapped by this source */
	protected ZipFile zipFile;

	/**
	 * A class that cannot be loaded is only logged, and any earlier mapping for that extension
	 * stays in place.
	 */
	public static void registerProcessor(String extension, String className) {
		synchronized (processors) {
			try {
				Class processorClass = Class.forName(className);
				processors.put(extension, processorClass);
			} catch (ClassNotFoundException e) {
				LayoutResources.error(logTag, 1,
						"ZipEntryProcessor not found: "
								+ className);
			}
		}
	}

	static {
		registerProcessor("zip", "ngnova.document.ZipEntryProcessor");
		registerProcessor("sxi", "ngnova.document.SOEntryProcessor");
		registerProcessor("sxw", "ngnova.document.SOEntryProcessor");
		registerProcessor("sxc", "ngnova.document.SOEntryProcessor");
		registerProcessor("sxg", "ngnova.document.SOEntryProcessor");
		registerProcessor("sxm", "ngnova.document.SOEntryProcessor");	
	};

	public static boolean isZipUrl(String url) {
		return url.startsWith(zipPrefix);
	}
	
	public static String getZipPath(String url) {
		int prefixLength = zipPrefix.length();
		int separator = url.indexOf('?');
		if (separator >= 0)
			return url.substring(prefixLength, separator);
		else
			return url.substring(prefixLength);
	}

	/**
	 * Takes everything after the first '?', so the example above gives "doc.xml". A URL without
	 * '?' gives "".
	 */
	public static String getEntryName(String url) {
		int separator = url.indexOf('?');
		if (separator >= 0)
			return url.substring(separator + 1);
		else
			return "";
	}
	
	public static String buildUrl(String zipPath, String entryPath) {
		return zipPrefix + zipPath + '?' + entryPath;
	}
	
	/**
	 * Returns null when no class is registered or it cannot be instantiated. The new instance gets
	 * this source's zipFile, so zipFile must already be opened.
	 */
	protected EntryProcessor createProcessor(String suffix, String subPath) {
		synchronized (processors) {
			Class aClass = processors.get(suffix);
			if (aClass == null) {
				return null;
			}
			try {
				EntryProcessor instance = (EntryProcessor) aClass.newInstance();
				instance.subPath = subPath;
				instance.zipFile = zipFile;
				return instance;
			} catch (InstantiationException e) {
				return null;
			} catch (IllegalAccessException e) {
				return null;
			}
		}
	}
	
	/**
	 * For a zip URL, a failed open is logged and the constructor returns, leaving entryProcessor
	 * null. In the other branch the failure is rethrown, and the processor is chosen by request
	 * type rather than by file extension.
	 */
	public ZipDocumentSource(Request parameters, Options options)
			throws IOException {
		super(parameters, options);
		if (isZipUrl(request.url)) {
			zipPath = getZipPath(request.url);
			entryPath = getEntryName(request.url);
			try {
				zipFile = new ZipFile(zipPath);
				entryProcessor = createProcessor(
						ArrayUtil.afterLastDot(zipPath).toLowerCase(),
								request.subPath);
			} catch (IOException e) {
				LayoutResources.error(logTag, 1,
						"Error opening zip file: " + zipPath);
				return;
			}
		} else {
			zipPath = parameters.url;
			entryPath   = null;
			try {
				zipFile = new ZipFile(request.url);
			} catch (IOException e) {
				LayoutResources.error(logTag, 1,
						"Error opening zip file: " + request.url);
				throw e;
			}
			entryProcessor  = createProcessor(request.type, 
						request.subPath);
		}
	}

	/**
	 * With no processor, this only logs. The archive is closed here only after enumerating every
	 * entry; the single-entry path leaves it open for close().
	 */
	public void processAll(boolean countOnly, boolean extractText) {
		if (entryProcessor == null) {
			LayoutResources.error(logTag, 1, "No processor for: " + request.url);
			return;
		}
		if (entryPath != null) {
			ZipEntry e = zipFile.getEntry(getEntryName(request.url));
			entryProcessor.process(target, e);
			return;
		}
		Enumeration entries = zipFile.entries();
		while (entries.hasMoreElements()) {
			ZipEntry e = (ZipEntry) entries.nextElement();
			entryProcessor.process(target, e);
		}
		try {
			zipFile.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Does nothing when the zip never opened, and ignores errors on close.
	 */
	public void close() {
		if (zipFile != null) {
			try {
				zipFile.close();
			} catch (IOException e) {
			}
		}
	}

}
