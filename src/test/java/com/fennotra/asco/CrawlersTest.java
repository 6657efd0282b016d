/*
 * Checks the three crawlers end to end through the files they share under the parent directory.
 * The inputs are zip and profession lists and cached search pages of paged JSON. MemberCrawler and
 * BigZipCrawler turn those rows into profiles.tsv lines of key, page, ImisId, UGuid and state,
 * plus per-key totals in zip_count.tsv. ProfileCrawler then reads profiles.tsv and builds all.tsv
 * from cached profile JSON, so the first two tests feed the format the third consumes.
 */
package com.fennotra.asco;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs each crawler's main against responses placed at its own cache paths, so no request is
 * made. parent.dir is set by surefire before the crawler classes load.
 */
public class CrawlersTest {

    /**
     * Read once at class load; every input, cache and output path below resolves against it.
     */
    private static final Path DIR = Paths.get(System.getProperty("parent.dir"));

    @BeforeEach
    public void cleanParentDir() throws Exception {
        // Removes the whole tree, inputs included, so one test's files can never answer another's
        // reads.
        FileUtils.deleteDirectory(DIR.toFile());
    }

    private static void write(String path, String content) throws Exception {
        // FileUtils.write creates missing parent folders, so deep cache paths need no mkdirs.
        FileUtils.write(DIR.resolve(path).toFile(), content, StandardCharsets.UTF_8);
    }

    private static List<String> read(String path) throws Exception {
        return Files.readAllLines(DIR.resolve(path));
    }

    /**
     * Builds one result row with the three fields the crawlers copy into profiles.tsv.
     */
    private static String row(String id, String uid, String state) {
        return "{\"ImisId\":\"" + id + "\",\"UGuid\":\"" + uid + "\",\"State\":\"" + state + "\"}";
    }

    @Test
    public void memberCrawlerPagesUntilAPageHasNoRowsAndCountsEachZip() throws Exception {
        // Zip 10001 fills pages 1 and 2, and the empty page 3 ends its paging; 99999's first page
        // is already empty, so it adds no profile rows and a count of 0.
        write("zip_codes.txt", "10001\n99999\n");
        write("cached/search/10001/page-1.html", "{\"TotalRows\":3,\"MemberSearchResults\":["
                + row("I1", "U1", "NY") + "," + row("I2", "U2", "NJ") + "]}");
        write("cached/search/10001/page-2.html", "{\"TotalRows\":3,\"MemberSearchResults\":[" + row("I3", "U3", "NY") + "]}");
        write("cached/search/10001/page-3.html", "{\"TotalRows\":3,\"MemberSearchResults\":[]}");
        write("cached/search/99999/page-1.html", "{\"TotalRows\":0,\"MemberSearchResults\":[]}");

        MemberCrawler.main(new String[0]);

        // The second column is the page a row came from, so I3 shows 2.
        assertEquals(List.of("10001\t1\tI1\tU1\tNY", "10001\t1\tI2\tU2\tNJ", "10001\t2\tI3\tU3\tNY"), read("profiles.tsv"));
        // Compared as a set because the order of zip lines is not asserted.
        assertEquals(Set.of("10001\t3", "99999\t0"), new HashSet<>(read("zip_count.tsv")));
    }

    @Test
    public void bigZipCrawlerSearchesEachZipAndProfessionUnderItsNormalizedName() throws Exception {
        write("big_zip_codes.txt", "10001\n");
        write("professions.txt", "Physician Assistant/NP\n");
        // The cache folder uses the normalized profession, "/" becoming "_div_", while
        // zip_count.tsv keeps the raw name joined to the zip with "_".
        write("cached/search/10001/physician_assistant_div_np/page-1.html",
                "{\"TotalRows\":1,\"MemberSearchResults\":[" + row("I4", "U4", "NY") + "]}");
        write("cached/search/10001/physician_assistant_div_np/page-2.html", "{\"TotalRows\":1,\"MemberSearchResults\":[]}");

        BigZipCrawler.main(new String[0]);

        assertEquals(List.of("10001\t1\tI4\tU4\tNY"), read("profiles.tsv"));
        assertEquals(List.of("10001_Physician Assistant/NP\t1"), read("zip_count.tsv"));
    }

    @Test
    public void profileCrawlerWritesOneRowPerLineAndPlaceholderForAnError() throws Exception {
        // The third line ends in a tab, giving an empty state column.
        write("profiles.tsv", "10001\t1\tI1\tU1\tNY\n10001\t1\tI2\tU2\tNJ\n10001\t1\tI3\tU3\t\n");
        // An empty StateA falls back to the list's state; a null Degree or EmailA becomes empty.
        write("cached/profiles/NY/I1.html", "{\"error\":{\"code\":null},\"data\":{"
                + "\"Addresses\":{\"CityA\":\"New York\",\"StateA\":\"\",\"EmailA\":null,\"PhoneA\":\"555-0101\"},"
                + "\"Educations\":[{\"Degree\":\"MD\",\"Institution\":\"A U\"},{\"Degree\":null,\"Institution\":\"B U\"}],"
                + "\"PersonalInfo\":{\"FullName\":\"Ann Smith\"}}}");
        // An error code yields "not found" with blank fields, but the state still comes from the
        // list line.
        write("cached/profiles/NJ/I2.html", "{\"error\":{\"code\":404},\"data\":null}");
        // A line with an empty state is still read, and its cache file sits in profiles/.
        write("cached/profiles/I3.html", "{\"error\":{\"code\":404},\"data\":null}");
        File output = DIR.resolve("all.tsv").toFile();

        ProfileCrawler.main(new String[0]);

        // Links are built from the UGuid, while cache files are named by ImisId.
        String link = "https://www.asco.org/md-fetch/profile?profileId=";
        // Each education becomes "Degree, Institution; " with a trailing separator, so a null
        // Degree leaves ", B U; ".
        assertEquals(List.of("Link\tFull name\tEmail\tPhone\tCity\tState\tCertifications",
                link + "U1\tAnn Smith\t\t555-0101\tNew York\tNY\tMD, A U; , B U; ",
                link + "U2\tnot found\t\t\t\tNJ\t", link + "U3\tnot found\t\t\t\t\t"), Files.readAllLines(output.toPath()));
    }
}
