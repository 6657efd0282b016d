/*
 * Writes lists of string maps as tab-separated text and turns arbitrary titles into strings usable
 * as file names.
 */
package com.fennotra.utilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class CrawlerUtil {
	
	public static void writeAllTSV(File output, List<Map<String,String>> all) throws IOException {
		writeAllTSV(output, all, false);		
	}
	
	/**
	 * The header row comes from the first map's keys, so a call that is not appending needs a
	 * non-empty list. Each row takes its map's values in iteration order, so columns line up only
	 * when every map orders its keys like the first. Append mode adds rows without a header.
	 */
	public static void writeAllTSV(File output, List<Map<String,String>> all, boolean append) throws IOException {		
		List<String> lines = new ArrayList<>();
		if(!append) {
			lines.add(String.join("\t", all.get(0).keySet()));
		}
		all.forEach(m -> {
			String line = String.join("\t", m.values());
			lines.add(line);
		});
		FileUtils.writeLines(output, "UTF-8", lines, append);
	}
	
	/**
	 * Lowercases the input, then replaces spaces and characters that Windows forbids in file
	 * names; for example, "A/B?" becomes "a_div_b_qm_".
	 */
	public static String normalizeFileName(String input) {
		return input.toLowerCase()
				.replace(' ', '_')
				.replace("*", "_star_")
				.replace("\\", "_back_")
				.replace(":", "_col_")
				.replace("?", "_qm_")
				.replace(">", "_gt_")
				.replace("<", "_lt_")
				.replace("\"", "_quote_")
				.replace("|", "l")
				.replace("/", "_div_");
				
	}
}
