/*
 * Runs a member-directory search for every pair of zip code and profession, pages through each
 * search, and collects one tab-separated row per result. main reads both input lists from
 * PARENT_DIR, calls scrapeByZip for each pair, and then writes the per-search totals to
 * zip_count.tsv and the collected rows to profiles.tsv. Each page's JSON comes through
 * ConnectionUtil along with a cache file under CACHE_DIR, keyed by zip, normalized profession and
 * page. ZIP_COUNTS is static state that scrapeByZip fills and main reads after every search has
 * run. scrapeDetail turns one profile's JSON into an ordered map of fields.
 */
package com.fennotra.asco;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fennotra.utilities.ConnectionUtil;
import com.fennotra.utilities.CrawlerUtil;

import java.io.File;
import java.net.URLEncoder;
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

public class BigZipCrawler {

    public static Logger log = LoggerFactory.getLogger(BigZipCrawler.class);

    /**
     * Root for inputs, outputs and the cache; the parent.dir system property overrides the default
     * path.
     */
    private static final Path PARENT_DIR = Paths.get(System.getProperty("parent.dir", "F:/output/asco"));
    private static final Path CACHE_DIR = PARENT_DIR.resolve("cached");
    private static final String BASE_URL = "https://www.asco.org/";
    /**
     * The {pro}, {page} and {zip} placeholders are filled by plain string replace in scrapeByZip,
     * and only the profession is URL-encoded, so a zip goes into the URL exactly as read from the
     * file.
     */
    private static final String SEARCH_URL_TEMPLATE = "https://www.asco.org/md-fetch/advancedSearch" +
            "?BoardCertification=&Country=US&ProfessionalAccount={pro}&Skip={page}&SortBy=LNAME&ZipCode={zip}";

    private static final Gson GSON = new Gson();
    /**
     * Maps "zip_profession" to the TotalRows from that search's first page; being a HashMap, it
     * gives zip_count.tsv lines in no set order.
     */
    private static final Map<String, Integer> ZIP_COUNTS = new HashMap<>();
    /**
     * Running sum of the first-page TotalRows of every search.
     */
    private static final AtomicInteger TOTAL_PROFILES = new AtomicInteger();

    private static final boolean SCRAPE_PROFILE = Boolean.valueOf(System.getProperty("scape.profile", "false"));

    public static void main(String[] args) throws Exception {
        try {
            List<String> all = new ArrayList<>();
            // readLines yields one entry per line, blank lines included, and each entry is used as
            // a search key as is.
            List<String> zipcodes = FileUtils.readLines(PARENT_DIR.resolve("big_zip_codes.txt").toFile());
            List<String> pros = FileUtils.readLines(PARENT_DIR.resolve("professions.txt").toFile());

            // Every zip is searched once for each profession, so 3 zips and 2 professions give 6
            // separate page runs.
            for (String zip : zipcodes) {
                for (String pro : pros) {
                    all.addAll(scrapeByZip(zip, pro));
                }
            }

            // Each line is "key<TAB>count", e.g. "10001_Nurse\t42".
            List<String> lines = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : ZIP_COUNTS.entrySet()) {
                lines.add(entry.getKey() + "\t" + entry.getValue());
            }
            FileUtils.writeLines(PARENT_DIR.resolve("zip_count.tsv").toFile(), lines);

            // Searches run before both writes, so an exception in any search reaches the outer
            // catch and neither file is written.
            if (all.size() > 0) {
                FileUtils.writeLines(PARENT_DIR.resolve("profiles.tsv").toFile(), all);
            }

        } catch (Throwable ex) {
            log.error("Unknown error", ex);
        }
    }

    private static List<String> scrapeByZip(String zip, String pro) throws Exception {
        log.info("[Zip={}] Start crawling...", zip);

        int page = 0;
        int total = 0;
        List<String> all = new ArrayList<>();
        // Normalized once so the profession can serve as a cache folder name.
        String proFilename = CrawlerUtil.normalizeFileName(pro);
        // Pages are requested one after another until the search reports no rows
        while (true) {
            // Page numbers start at 1, and the same number goes into Skip, the cache file name and
            // every output row.
            page++;
            String url = SEARCH_URL_TEMPLATE
                    .replace("{zip}", zip)
                    .replace("{page}", String.valueOf(page))
                    .replace("{pro}", URLEncoder.encode(pro, "UTF-8"));
            log.info("[Zip={}, Page={}] URL = {}", zip, page, url);

            // For zip 10001 the third page is cached as search/10001/<normalized
            // profession>/page-3.html, so each zip, profession and page has its own file.
            File cacheFile = CACHE_DIR
                    .resolve("search/" + zip + "/" + proFilename + "/page-" + page + ".html")
                    .toFile();
            String json = ConnectionUtil.getAndSaveContent(url, cacheFile, null);

            JsonObject response = GSON.fromJson(json, JsonObject.class);

            // TotalRows must be present on every page, because get returns null for a missing
            // field and getAsInt then throws.
            total = response.get("TotalRows").getAsInt();
            // Totals are stored only from the first page, so each search is counted once.
            if (page == 1) {
                log.info("[Zip={}] Total profiles: {}", zip, total);
                ZIP_COUNTS.put(zip + "_" + pro, total);
                TOTAL_PROFILES.addAndGet(total);
            }
            if (total == 0) {
                break;
            }

            JsonArray results = response.getAsJsonArray("MemberSearchResults");
            int pageSize = results.size();
            log.info("[Zip={}, Page={}] Found {} profile(s)", zip, page, pageSize);
            // When TotalRows is non-zero, only an empty result page ends the loop.
            if (pageSize == 0) {
                break;
            }

            for (JsonElement element : results) {
                JsonObject profile = element.getAsJsonObject();
                String id = profile.get("ImisId").getAsString();
                String uid = profile.get("UGuid").getAsString();
                String state = profile.get("State").getAsString();
                // Row layout is zip, page, ImisId, UGuid, State, e.g. "10001\t2\t123\tab-cd\tNY";
                // ProfileCrawler splits these five fields back out.
                String line = String.join("\t", zip, String.valueOf(page), id, uid, state);

                all.add(line);
            }
        }

        return all;
    }

    /**
     * Fetches one profile's JSON by UGuid, with its cache file under profiles/<state>/<id>.html,
     * and returns the fields in the column order set by defaultMap.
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
        String city = addresses.get("CityA").getAsString();
        String addressState = addresses.get("StateA").getAsString();
        // Email and phone may be JSON null and then become "", while city and state are read
        // directly and throw if null.
        String email = getElement(addresses, "EmailA");
        String phone = getElement(addresses, "PhoneA");

        JsonArray educations = data.getAsJsonArray("Educations");
        StringBuilder certifications = new StringBuilder();
        if (educations.size() > 0) {
            for (JsonElement element : educations) {
                JsonObject education = element.getAsJsonObject();
                String degree = education.get("Degree").getAsString();
                String institution = education.get("Institution").getAsString();

                // Each education adds "degree, institution; ", giving e.g. "MD, Univ A; PhD, Univ
                // B; " with a trailing "; ".
                certifications.append(degree + ", " + institution + "; ");
            }
        }

        JsonObject personalInfo = data.getAsJsonObject("PersonalInfo");
        String name = personalInfo.get("FullName").getAsString();

        // Starting from defaultMap fixes the key order, and put on an existing LinkedHashMap key
        // keeps its position.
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
     * Gives "" for a JSON null value; the key must exist, since get returns null for an absent
     * key.
     */
    private static String getElement(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element.isJsonNull()) {
            return "";
        }
        return element.getAsString();
    }

    /**
     * Seven columns with empty values in fixed insertion order, used as the template for a profile
     * row.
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
