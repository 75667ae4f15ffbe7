/*
 * Checks the packaged generator end to end: each test builds its inputs in a temporary workspace,
 * starts the jar as a separate JVM through run, then inspects the out and tmp folders and the
 * captured console log. run always writes the config and template and copies the jar into app, so
 * a test only adds the Excel file and any leftovers before calling it.
 */
package com.selrevel.xmlgenerator;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.poi.excel.ExcelUtil;
import cn.hutool.poi.excel.ExcelWriter;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

// Runs the packaged jar from a folder inside a fresh workspace, as a user does.
class XmlGeneratorApplicationIT {

	/**
	 * JUnit gives each test its own empty directory, so the second test has no input.xlsx.
	 */
	@TempDir
	File workspace;

	@Test
	void generatesOneFilePerRowEvenShortOnesAndCleansTmp() throws Exception {
		ExcelWriter writer = ExcelUtil.getWriter(new File(workspace, "input.xlsx"));
		writer.write(CollUtil.newArrayList(
				CollUtil.newArrayList("Name", "MAC Address", "Location"),
				CollUtil.newArrayList("Phone 1", "00:1A:2B:3C:4D:01", "Office"),
				CollUtil.newArrayList("Phone 3"),
				CollUtil.newArrayList("Phone 2", "00:1A:2B:3C:4D:02", "Lobby")));
		writer.close();
		FileUtil.touch(new File(workspace, "tmp/leftover.txt"));

		run();

		assertEquals(3, FileUtil.loopFiles(new File(workspace, "out")).size());
		assertEquals("<d>Phone 1|00:1A:2B:3C:4D:01|Office</d>", FileUtil.readUtf8String(new File(workspace, "out/cfg001A2B3C4D01.xml")));
		assertEquals("<d>Phone 2|00:1A:2B:3C:4D:02|Lobby</d>", FileUtil.readUtf8String(new File(workspace, "out/cfg001A2B3C4D02.xml")));
		// With no MAC the pattern's placeholder becomes empty, leaving just cfg.xml.
		assertEquals("<d>Phone 3||</d>", FileUtil.readUtf8String(new File(workspace, "out/cfg.xml")));
		assertFalse(new File(workspace, "tmp/leftover.txt").exists());
	}

	@Test
	void missingExcelIsLoggedAndRunStillFinishes() throws Exception {
		String output = run();

		assertTrue(output.contains("there is something error."), output);
		assertTrue(output.contains("xml generator finish"), output);
		assertTrue(FileUtil.loopFiles(new File(workspace, "out")).isEmpty());
	}

	private String run() throws Exception {
		FileUtil.writeUtf8String("{\"xmlNamePattern\": \"cfg$$$mac$$$.xml\"}", new File(workspace, "config/config.json"));
		FileUtil.writeUtf8String("<d>$$$Name$$$|$$$MAC Address$$$|$$$Location$$$</d>", new File(workspace, "template.xml"));
		// The source path is relative to the working directory, so the jar must be packaged before
		// this test runs.
		File jar = FileUtil.copy(new File("target/xml-generator.jar"), new File(workspace, "app/xml-generator.jar"), false);
		File log = new File(workspace, "run.log");
		Process process = new ProcessBuilder("java", "-jar", jar.getPath())
				.redirectErrorStream(true).redirectOutput(log).start();
		// Closing stdin makes any read by the program see end of input instead of blocking.
		process.getOutputStream().close();
		// waitFor returns false on timeout, which fails here before exitValue is read.
		assertTrue(process.waitFor(120, TimeUnit.SECONDS), "program did not finish");
		assertEquals(0, process.exitValue());
		return FileUtil.readUtf8String(log);
	}

}
