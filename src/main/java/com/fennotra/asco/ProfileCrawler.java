/*
 * Reads the search rows in profiles.tsv, fetches each profile's details and writes one ordered row
 * per input line to all.tsv. main stops at once if all.tsv already exists, then for each line
 * calls scrapeDetail, which returns null on any failure, so main substitutes a placeholder row.
 * Profile JSON is fetched through ConnectionUtil together with a cache file under CACHE_DIR keyed
 * by state and ImisId. All rows are held in memory and handed to CrawlerUtil.writeAllTSV only
 * after the last line is processed.
 */
package com.fennotra.asco;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fennotra.utilities.ConnectionUtil;
import com.fennotra.utilities.CrawlerUtil;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileCrawler {

    public static Logger log = LoggerFactory.getLogger(ProfileCrawler.class);

    /**
     * Shares the parent.dir default with the search crawlers, so it reads the profiles.tsv they
     * write.
     */
    private static final Path PARENT_DIR = Paths.get(System.getProperty("parent.dir", "F:/output/asco"));
    private static final Path CACHE_DIR = PARENT_DIR.resolve("cached");
    private static final String BASE_URL = "https://www.asco.org/";
    private static final String SEARCH_URL_TEMPLATE = "https://www.asco.org/md-fetch/advancedSearch" +
            "?BoardCertification=&Country=US&ProfessionalAccount=&Skip={page}&SortBy=LNAME&ZipCode={zip}";

    private static final Gson GSON = new Gson();
    private static final Map<String, Integer> ZIP_COUNTS = new HashMap<>();
    private static final AtomicInteger TOTAL_PROFILES = new AtomicInteger();

    private static final boolean SCRAPE_PROFILE = Boolean.valueOf(System.getProperty("scape.profile", "false"));

    public static void main(String[] args) throws Exception {
        try {
            File outputFile = PARENT_DIR.resolve("all.tsv").toFile();
            // An existing all.tsv counts as a finished run; delete it to scrape again.
            if (outputFile.exists()) {
                log.info("Scraper already finished its job. Output: {}", outputFile.getAbsolutePath());
                System.exit(0);
            }

            List<Map<String, String>> all = new ArrayList<>();

            List<String> lines = FileUtils.readLines(PARENT_DIR.resolve("profiles.tsv").toFile());
            // One output map per input line, in file order, so duplicate lines give duplicate
            // rows.
            for (String line : lines) {
                try {
                    // The limit -1 keeps trailing empty fields, so a line with an empty state still
                    // has five parts.
                    String[] parts = line.split("\t", -1);
                    String zip = parts[0];
                    String page = parts[1];
                    String id = parts[2];
                    String uid = parts[3];
                    // A line with fewer than five fields throws here, is rethrown by the inner
                    // catch and ends the whole run at the outer catch, so all.tsv is not written.
                    String state = parts[4];

                    Map<String, String> map = scrapeDetail(zip, page, id, uid, state);
                    // Profiles that could not be scraped still get a placeholder row
                    if (map == null) {
                        map = defaultMap();
                        map.put("Link", "https://www.asco.org/md-fetch/profile?profileId=" + uid);
                        map.put("Full name", "not found");
                        map.put("Email", "");
                        map.put("Phone", "");
                        map.put("City", "");
                        map.put("State", state);
                        map.put("Certifications", "");
                    }
                    all.add(map);

                } catch (Exception ex) {
                    log.error("Unexpected error. Line={}", line, ex);
                    throw ex;
                }
            }

            // An empty profiles.tsv leaves all.tsv unwritten, so the next run does not stop at the
            // existence check.
            if (all.size() > 0) {
                CrawlerUtil.writeAllTSV(outputFile, all);
            }

        } catch (Throwable ex) {
            log.error("Unknown error", ex);
        }
    }

    /**
     * Fetches a profile by UGuid and maps its fields; every exception, including a JSON error
     * response, is logged and turned into null.
     */
    private static Map<String, String> scrapeDetail(String zip, String page, String id, String uid, String state) throws Exception {
        try {
            String url = "https://www.asco.org/md-fetch/profile?profileId=" + uid;
            log.info("[Zip={}, Page={}] Crape profile detail. State={}. URL={}", zip, page, state, url);

            // For state NY and ImisId 123 the cache file is profiles/NY/123.html.
            File cacheFile = CACHE_DIR
                    .resolve("profiles/" + state + "/" + id + ".html")
                    .toFile();
            String json = ConnectionUtil.getAndSaveContent(url, cacheFile, null);

            JsonObject response = GSON.fromJson(json, JsonObject.class);

            JsonObject error = response.getAsJsonObject("error");
            // A non-null error code means the profile could not be served; throwing sends it to
            // the catch, which returns null.
            if (!error.get("code").isJsonNull()) {
                throw new Exception(error.toString());
            }

            JsonObject data = response.getAsJsonObject("data");
            JsonObject addresses = data.getAsJsonObject("Addresses");
            String city = addresses.get("CityA").getAsString();
            // StateA may be JSON null here, and an empty value falls back to the state from the
            // search row, e.g. "" becomes "NY".
            String addressState = getElement(addresses, "StateA");
            if (addressState.isEmpty()) {
                addressState = state;
            }
            String email = getElement(addresses, "EmailA");
            String phone = getElement(addresses, "PhoneA");

            JsonArray educations = data.getAsJsonArray("Educations");
            StringBuilder certifications = new StringBuilder();
            if (educations.size() > 0) {
                for (JsonElement element : educations) {
                    JsonObject education = element.getAsJsonObject();
                    // A null Degree becomes "", giving an entry like ", Univ A; ", while
                    // Institution must still be a string.
                    String degree = getElement(education, "Degree");
                    String institution = education.get("Institution").getAsString();

                    certifications.append(degree + ", " + institution + "; ");
                }
            }

            JsonObject personalInfo = data.getAsJsonObject("PersonalInfo");
            String name = personalInfo.get("FullName").getAsString();

            // Keys keep defaultMap's order, so every row, real or placeholder, has the same column
            // sequence.
            Map<String, String> map = defaultMap();
            map.put("Link", url);
            map.put("Full name", name);
            map.put("Email", email);
            map.put("Phone", phone);
            map.put("City", city);
            map.put("State", addressState);
            map.put("Certifications", certifications.toString());

            return map;

        } catch (Exception ex) {
            log.error("Error scraping detail", ex);
            return null;
        }
    }

    /**
     * Returns "" for JSON null; the key is expected to exist, since get returns null when it does
     * not.
     */
    private static String getElement(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element.isJsonNull()) {
            return "";
        }
        return element.getAsString();
    }

    /**
     * Template for all.tsv rows: seven empty columns in fixed order.
     */
    private static Map<String, String> defaultMap() {
        Map<String, String> map = new LinkedHashMap<>();

        map.put("Link", "");
        map.put("Full name", "");
        map.put("Email", "");
        map.put("Phone", "");
        map.put("City", "");
        map.put("State", "");
        map.put("Certifications", "");
        return map;
    }
}
