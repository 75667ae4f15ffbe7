package com.selrevel.xmlgenerator;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.poi.excel.ExcelReader;
import cn.hutool.poi.excel.ExcelUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.util.StringUtils;

@SpringBootApplication
public class XmlGeneratorApplication {

	private static final Logger log = LoggerFactory.getLogger(XmlGeneratorApplication.class);

	private static final String
			pathname_config = "config/config.json",
			pathname_excel = "input.xlsx",
			pathname_dir_out = "out",
			pathname_dir_tmp = "tmp",
			pathname_template = "template.xml";

	private File workspace;
	private String xmlNamePattern;
	private List<List<String>> excelData = new ArrayList<>();

	public static void main(String[] args) {
		SpringApplication.run(XmlGeneratorApplication.class, args);
	}

	@EventListener(ApplicationReadyEvent.class)
	public void run() {
		log.info("xml generator start");
		try {
			loadProperties();
			loadExcelFile();
			generateXmlFiles();
		} catch (Exception e) {
			log.error("there is something error.", e);
		} finally {
			// Runs even when loading failed. If workspace is still null, "tmp" resolves against
			// the working directory.
			clean();
			log.info("xml generator finish");
			// Blocks on standard input so the console stays open until a key is sent.
			closeGracefully();
		}
	}

	private void clean() {
		FileUtil.clean(new File(workspace, pathname_dir_tmp));
	}

	private void closeGracefully() {
		try {
			log.info("Please click anything to close me.");
			System.in.read();
		} catch (IOException e) {
			log.info("not close gracefully",e);
		}
	}

	private void generateXmlFiles() {
		File outDir = new File(workspace, pathname_dir_out);
		String templateContent = IoUtil.readUtf8(IoUtil.toStream(new File(workspace, pathname_template)));

		// Row 0 holds the placeholder names. An empty sheet throws here and is logged by run.
		List<String> header = excelData.get(0);
		for (int i = 1; i < excelData.size(); i++) {
			List<String> row = excelData.get(i);
			String xmlFileName = getFileName(header, row);
			// Rows with the same MAC map to one file, and the later row overwrites it.
			File xmlFile = FileUtil.touch(new File(outDir, xmlFileName));
			writeContent(xmlFile, header,row, templateContent);
		}
	}

	private void writeContent(File xmlFile, List<String> header, List<String> row, String templateContent) {
		String content = templateContent;
		for (int i = 0; i < header.size(); i++) {
			String key = listGetNullSafe(header, i);
			String val = listGetNullSafe(row, i);
			// Blank header cells are skipped. Missing row cells replace the placeholder with "".
			if (StringUtils.hasText(key)) content = content.replace("$$$" + key + "$$$", val);
		}

		IoUtil.writeUtf8(FileUtil.getOutputStream(xmlFile), true, content);
		log.info("generator xml success. xml filename:{}", xmlFile.getName());
	}

	private String getFileName(List<String> header, List<String> row) {
		int index = 0;
		for (int i = 0; i < header.size(); i++) {
			// Without a "MAC Address" column, index stays 0 and the first column names the file.
			if (header.get(i).equalsIgnoreCase("MAC Address")) {
				index = i;
				break;
			}
		}
		String mac = listGetNullSafe(row, index);
		// Pattern "$$$mac$$$.xml" with MAC "00:1A:2B" gives "001A2B.xml", because colons are
		// stripped.
		return FileNameUtil.cleanInvalid(xmlNamePattern.replace("$$$mac$$$", mac));
	}

	private void loadExcelFile() {
		File excelFile = new File(workspace, pathname_excel);
		ExcelReader excelReader = ExcelUtil.getReader(excelFile);
		List<List<Object>> table = excelReader.read();
		for (List<Object> row : table) {
			List<String> strRow = new ArrayList<>();
			for (Object cellVal : row) {
				strRow.add(cellToString(cellVal));
			}
			excelData.add(strRow);
		}
	}

	private String cellToString(Object cellVal) {
		try {
			// Null cells become "" by way of the caught exception.
			return cellVal.toString();
		} catch (Exception e) {
			return "";
		}
	}

	private void loadProperties() {
		workspace = getWorkspace();
		File configFile = new File(workspace, pathname_config);
		JSONObject config = JSONUtil.parseObj(IoUtil.readUtf8(IoUtil.toStream(configFile)));

		xmlNamePattern = config.getStr("xmlNamePattern");

		log.info("load properties. workspace: {}, xmlNamePattern: {}", workspace.getPath(), xmlNamePattern);
	}

	// The workspace is the parent of the directory that holds the running jar
	private File getWorkspace() {
		try {
			String url = XmlGeneratorApplication.class.getResource(XmlGeneratorApplication.class.getSimpleName() + ".class").toString();
			// Turns "jar:file:/a/lib/app.jar!/com/..." into "file:/a/lib/app.jar". Outside a jar
			// the URL does not match and stays the class file's own URL.
			String path = url.replaceAll("^jar:(file:.*[.]jar)!/.*", "$1");
			File jarFile = Paths.get(new URL(path).toURI()).toFile();
			// Two levels up from the jar: /a/lib/app.jar gives /a.
			return jarFile.getParentFile().getParentFile();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private String listGetNullSafe(List<String> list, int index) {
		try {
			return list.get(index);
		} catch (Exception e) {
			return "";
		}
	}

}
