package com.solvefen.http.multipart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MultipartRequestBuilderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void bodyReadsBackPartByPartUnderTheHeadersBoundary() throws Exception {
		HttpPost post = new HttpPost("http://fountainpig.info/upload");
		MultipartRequestBuilder builder = new MultipartRequestBuilder(post, name -> name.replace("\"", "%22"));
		builder.addPart("ti\"tle", "Song".getBytes("UTF-8"));
		builder.addFilePart("thumb", new byte[] {1, 2}, "a.png", "image/png");
		builder.addStreamPart("log", new ByteArrayInputStream("line\n".getBytes("UTF-8")), "log.txt", "text/plain");
		builder.finish();

		String type = post.getFirstHeader("Content-Type").getValue();
		assertTrue(type.startsWith("multipart/form-data; boundary="));
		String boundary = "--" + type.substring(type.indexOf('=') + 1);
		String[] parts = new String(EntityUtils.toByteArray(post.getEntity()), "ISO-8859-1").split(boundary, -1);
		assertEquals(5, parts.length);
		assertEquals("", parts[0]);
		assertEquals("\r\nContent-Disposition: form-data; name=\"ti%22tle\"\r\n\r\nSong\r\n", parts[1]);
		assertEquals("\r\nContent-Disposition: form-data; name=\"thumb\"; filename=\"a.png\"\r\n"
				+ "Content-Type: image/png\r\n\r\n\u0001\u0002\r\n", parts[2]);
		assertEquals("\r\nContent-Disposition: form-data; name=\"log\"; filename=\"log.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nline\n\r\n", parts[3]);
		assertEquals("--\r\n", parts[4]);
	}

	private static byte[] zip(String... namesAndTexts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
			zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
		}
		zip.close();
		return bytes.toByteArray();
	}

	@Test
	public void zipExtractsFoldersAndFiles() throws Exception {
		File target = tmp.newFolder("out");
		ZipExtractor.extract(target, new ByteArrayInputStream(zip("top.txt", "hello", "skin/", "", "skin/b.txt", "blue")));
		assertArrayEquals("hello".getBytes("UTF-8"), Files.readAllBytes(new File(target, "top.txt").toPath()));
		assertArrayEquals("blue".getBytes("UTF-8"), Files.readAllBytes(new File(target, "skin/b.txt").toPath()));
	}

	@Test
	public void zipExtractsFilesWhoseFoldersHaveNoEntries() throws Exception {
		File target = tmp.newFolder("out");
		ZipExtractor.extract(target, new ByteArrayInputStream(zip("skin/dark/", "", "fonts/small/a.txt", "abc")));
		assertTrue(new File(target, "skin/dark").isDirectory());
		assertArrayEquals("abc".getBytes("UTF-8"), Files.readAllBytes(new File(target, "fonts/small/a.txt").toPath()));
	}

	@Test
	public void zipEntryOutsideTargetIsRefused() throws Exception {
		File target = tmp.newFolder("out");
		try {
			ZipExtractor.extract(target, new ByteArrayInputStream(zip("../evil.txt", "x")));
			fail();
		} catch (IOException expected) {
		}
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
	}
}
