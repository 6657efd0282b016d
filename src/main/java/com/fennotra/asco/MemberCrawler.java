/*
 * Pages through one member-directory search per zip code, with no profession filter, and gathers a
 * tab-separated row for each result. main reads zip_codes.txt, runs scrapeByZip for each entry,
 * and after all searches writes the first-page totals to zip_count.tsv and the rows to
 * profiles.tsv. Every page is fetched through ConnectionUtil together with a cache file under
 * CACHE_DIR named by zip and page. ZIP_COUNTS is static state that the searches fill and main
 * reads at the end. scrapeDetail maps a single profile's JSON to an ordered field map.
 */
package com.fennotra.asco;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fennotra.utilities.ConnectionUtil;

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

public class MemberCrawler {

    public static Logger log = LoggerFactory.getLogger(MemberCrawler.class);

    /**
     * Base folder for zip_codes.txt, the output files and the cache, overridable with the
     * parent.dir system property.
     */
    private static final Path PARENT_DIR = Paths.get(System.getProperty("parent.dir", "F:/output/asco"));
    private static final Path CACHE_DIR = PARENT_DIR.resolve("cached");
    private static final String BASE_URL = "https://www.asco.org/";
    /**
     * ProfessionalAccount is left empty here, so each search covers all professions; {page} and
     * {zip} are filled by string replace without encoding.
     */
    private static final String SEARCH_URL_TEMPLATE = "https://www.asco.org/md-fetch/advancedSearch" +
            "?BoardCertification=&Country=US&ProfessionalAccount=&Skip={page}&SortBy=LNAME&ZipCode={zip}";

    private static final Gson GSON = new Gson();
    /**
     * Keyed by zip alone, so a zip listed twice in the input keeps only the last search's total.
     */
    private static final Map<String, Integer> ZIP_COUNTS = new HashMap<>();
    /**
     * Accumulates each search's first-page TotalRows.
     */
    private static final AtomicInteger TOTAL_PROFILES = new AtomicInteger();

    private static final boolean SCRAPE_PROFILE = Boolean.valueOf(System.getProperty("scape.profile", "false"));

    public static void main(String[] args) throws Exception {
        try {
            List<String> all = new ArrayList<>();
            List<String> zipcodes = FileUtils.readLines(PARENT_DIR.resolve("zip_codes.txt").toFile());
            // Zips are searched one at a time in file order, and the rows of each are appended in
            // that order.
            for (String zip : zipcodes) {
                all.addAll(scrapeByZip(zip));
            }

            List<String> lines = new ArrayList<>();
            // Written as "zip<TAB>count", e.g. "94110\t17", in HashMap iteration order.
            for (Map.Entry<String, Integer> entry : ZIP_COUNTS.entrySet()) {
                lines.add(entry.getKey() + "\t" + entry.getValue());
            }
            FileUtils.writeLines(PARENT_DIR.resolve("zip_count.tsv").toFile(), lines);

            // All searches finish before this write, so an exception in any of them leaves
            // profiles.tsv unwritten.
            if (all.size() > 0) {
                FileUtils.writeLines(PARENT_DIR.resolve("profiles.tsv").toFile(), all);
            }

        } catch (Throwable ex) {
            log.error("Unknown error", ex);
        }
    }

    private static List<String> scrapeByZip(String zip) throws Exception {
        log.info("[Zip={}] Start crawling...", zip);

        int page = 0;
        int total = 0;
        List<String> all = new ArrayList<>();
        // Pages are requested one after another until the search reports no rows
        while (true) {
            // Incremented before use, so the first request and cache file use page 1.
            page++;
            String url = SEARCH_URL_TEMPLATE
                    .replace("{zip}", zip)
                    .replace("{page}", String.valueOf(page));
            log.info("[Zip={}, Page={}] URL = {}", zip, page, url);

            // For zip 94110, page 2 is cached as search/94110/page-2.html.
            File cacheFile = CACHE_DIR
                    .resolve("search/" + zip + "/page-" + page + ".html")
                    .toFile();
            String json = ConnectionUtil.getAndSaveContent(url, cacheFile, null);

            JsonObject response = GSON.fromJson(json, JsonObject.class);

            // TotalRows is read on every page, though only page 1's value is recorded; a response
            // without it throws here.
            total = response.get("TotalRows").getAsInt();
            if (page == 1) {
                log.info("[Zip={}] Total profiles: {}", zip, total);
                ZIP_COUNTS.put(zip, total);
                TOTAL_PROFILES.addAndGet(total);
            }
            // A search with no matches ends after one request and adds no rows.
            if (total == 0) {
                break;
            }

            JsonArray results = response.getAsJsonArray("MemberSearchResults");
            int pageSize = results.size();
            log.info("[Zip={}, Page={}] Found {} profile(s)", zip, page, pageSize);
            // For a non-empty search this empty page is what stops the loop.
            if (pageSize == 0) {
                break;
            }

            for (JsonElement element : results) {
                JsonObject profile = element.getAsJsonObject();
                String id = profile.get("ImisId").getAsString();
                String uid = profile.get("UGuid").getAsString();
                String state = profile.get("State").getAsString();
                // Rows have five fields, zip, page, ImisId, UGuid and State, which is the layout
                // ProfileCrawler reads back.
                String line = String.join("\t", zip, String.valueOf(page), id, uid, state);

                all.add(line);
            }
        }

        return all;
    }

    /**
     * Builds a profile row from the profile JSON fetched by UGuid, cached as
     * profiles/<state>/<id>.html.
     */
    private static Map<String, String> scrapeDetail(String zip, int page, String id, String uid, String state) throws Exception {
        String url = "https://www.asco.org/md-fetch/profile?profileId=" + uid;
        log.info("[Zip={}, Page={}] Crape profile detail. State={}. URL={}", zip, page, state, url);

        File cacheFile = CACHE_DIR
                .resolve("profiles/" + state + "/" + id + ".html")
                .toFile();
        String json = ConnectionUtil.getAndSaveContent(url, cacheFile, null);

        JsonObject response = GSON.fromJson(json, JsonObject.class);

        JsonObject data = response.getAsJsonObject("data");
        JsonObject addresses = data.getAsJsonObject("Addresses");
        // CityA and StateA are read with getAsString, which throws on JSON null, unlike the email
        // and phone fields below.
        String city = addresses.get("CityA").getAsString();
        String addressState = addresses.get("StateA").getAsString();
        String email = getElement(addresses, "EmailA");
        String phone = getElement(addresses, "PhoneA");

        JsonArray educations = data.getAsJsonArray("Educations");
        StringBuilder certifications = new StringBuilder();
        // With no educations, Certifications stays "".
        if (educations.size() > 0) {
            for (JsonElement element : educations) {
                JsonObject education = element.getAsJsonObject();
                String degree = education.get("Degree").getAsString();
                String institution = education.get("Institution").getAsString();

                // Two entries give "MD, Univ A; PhD, Univ B; ".
                certifications.append(degree + ", " + institution + "; ");
            }
        }

        JsonObject personalInfo = data.getAsJsonObject("PersonalInfo");
        String name = personalInfo.get("FullName").getAsString();

        // Overwriting the template keys keeps defaultMap's column order.
        Map<String, String> map = defaultMap();
        map.put("Link", url);
        map.put("Full name", name);
        map.put("Email", email);
        map.put("Phone", phone);
        map.put("City", city);
        map.put("State", addressState);
        map.put("Certifications", certifications.toString());

        return map;
    }

    /**
     * Maps a JSON null to ""; an absent key is not handled, because get then returns null.
     */
    private static String getElement(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element.isJsonNull()) {
            return "";
        }
        return element.getAsString();
    }

    /**
     * Insertion-ordered template of the seven output columns, all empty.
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
