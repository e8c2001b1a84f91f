/*
 * Fetches a vulnerability web page with jsoup and reads the CVSS breakdown from it into a map from
 * title to description. parseWebEntry hands the request to a callable on a new single-thread
 * executor, waits for it, and passes the page, if one came back, to parseAttributes. A failed
 * fetch gives an empty map.
 */
package org.evratra.pcm.confidentiality.reverseengineering.staticcodeanalysis.parts;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SnykDatabaseParser {
    
    /**
     * Waits a random time from 0 up to just under 1500 milliseconds, then fetches the page; an
     * IOException leaves the returned document null.
     */
    private class SnykDatabaseRequestCallable implements Callable<Document> {
        
        String path;

        public SnykDatabaseRequestCallable(String path) {
            super();
            this.path = path;
        }

        @Override
        public Document call() {
            Document doc = null;
            long randomTimeout = ThreadLocalRandom.current().nextLong(0, 1500);
            try {
                // An interrupted sleep is only logged and the request still goes ahead.
                Thread.sleep(randomTimeout);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            try {
                doc = Jsoup.connect(path).get();
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            return doc;
        }
    }
    
    /**
     * Blocks the caller until the fetch ends; an interrupted wait or a failed task leaves the map
     * empty.
     */
    public Map<String, String> parseWebEntry(String path) {
        
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Callable<Document> callable = new SnykDatabaseRequestCallable(path);
        Future<Document> future = executor.submit(callable);
        Document doc = null;
        Map<String, String> attributes = new HashMap<String, String>();
        
        try {
            doc = future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();        
        }
        
        // A new executor is created on every call, so shutting it down here lets its thread end
        // once the task is done.
        executor.shutdown();
        
        if(doc != null) {
            attributes = parseAttributes(doc);
        }
        
        return attributes;
    }

    public Map<String, String> parseAttributes(Document doc) {
        Map<String, String> attributes = new HashMap<String, String>();

        // Each breakdown item gives one entry; a repeated title replaces the earlier value, and a
        // page without such items gives an empty map.
        Elements breakdownItems = doc.select(".cvss-breakdown__item");

        for(Element item : breakdownItems) {

            String attributeTitle = item.select(".cvss-breakdown__title").html();
            String attributeValue = item.select(".cvss-breakdown__desc").html();

            attributes.put(attributeTitle, attributeValue);
        }

        return attributes;
    }

}
