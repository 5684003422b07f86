// Stand-in for the Play APK expansion zip library's ZipResourceFile, over java.util.zip: the
// entries of one or more zip files, a later file's entry hiding an earlier one of the same name.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
	private final List<File> files;
	private final List<ZipFile> zips = new ArrayList<>();

	ZipResourceFile(List<File> files) throws IOException {
		this.files = files;
		for (File file : files) {
			zips.add(new ZipFile(file));
		}
	}

	/** The entry's data, or null when no file has it. */
	public InputStream getInputStream(String assetPath) throws IOException {
		for (int i = zips.size() - 1; i >= 0; i--) {
			ZipEntry entry = zips.get(i).getEntry(assetPath);
			if (entry != null) {
				return zips.get(i).getInputStream(entry);
			}
		}
		return null;
	}

	/**
	 * A descriptor of the entry's bytes inside its zip file. Only a stored (uncompressed) entry can
	 * be read that way: null for a compressed entry or one no file has, as in the real library.
	 */
	public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
		for (int i = zips.size() - 1; i >= 0; i--) {
			ZipEntry entry = zips.get(i).getEntry(assetPath);
			if (entry == null) {
				continue;
			}
			if (entry.getMethod() != ZipEntry.STORED) {
				return null;
			}
			try {
				long offset = dataOffset(files.get(i), zips.get(i), assetPath);
				ParcelFileDescriptor fd = ParcelFileDescriptor.open(files.get(i), ParcelFileDescriptor.MODE_READ_ONLY);
				return offset < 0 ? null : new AssetFileDescriptor(fd, offset, entry.getSize());
			} catch (IOException e) {
				return null;
			}
		}
		return null;
	}

	/** Where the named entry's data starts, found by walking the local file headers; -1 if not found. */
	private static long dataOffset(File file, ZipFile zip, String name) throws IOException {
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			long position = 0;
			while (position + 30 <= in.length()) {
				in.seek(position);
				if (Integer.reverseBytes(in.readInt()) != 0x04034b50) {
					return -1;
				}
				in.seek(position + 6);
				int flags = Short.reverseBytes(in.readShort());
				in.seek(position + 26);
				byte[] entryName = new byte[Short.reverseBytes(in.readShort()) & 0xffff];
				int extraLength = Short.reverseBytes(in.readShort()) & 0xffff;
				in.readFully(entryName);
				long data = position + 30 + entryName.length + extraLength;
				String entryString = new String(entryName, StandardCharsets.UTF_8);
				if (entryString.equals(name)) {
					return data;
				}
				ZipEntry entry = zip.getEntry(entryString);
				if (entry == null) {
					return -1;
				}
				position = data + entry.getCompressedSize();
				if ((flags & 8) != 0) {
					in.seek(position);
					position += Integer.reverseBytes(in.readInt()) == 0x08074b50 ? 16 : 12;
				}
			}
		}
		return -1;
	}
}
