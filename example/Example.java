package example;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.sun.kt.search.Passage;
import com.sun.kt.search.Result;
import com.sun.kt.search.ResultSet;
import com.sun.kt.search.SearchEngine;
import com.sun.kt.search.SimpleHighlighter;

import unnamed.Options;
import unnamed.Request;
import unnamed.ZipDocumentSource;

/**
 * Indexes the files given into the index in a folder, then runs a query:
 *
 *   java example.Example <index folder> [file ...] [-q <query>]
 *
 * A text file becomes a document keyed by its path, with its name as title and its text as body;
 * a zip archive or an office document (sxw, sxc, sxi, sxg, sxm) goes through ZipDocumentSource.
 * Each hit is printed with its score, title and its first passage, matches in [brackets].
 * With no query the number of documents is printed.
 */
public class Example {
    /**
     * A trailing -q with nothing after it is taken as a file name and indexed. Every other
     * argument is indexed in the order given.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: java example.Example <index folder> [file ...] [-q <query>]");
            System.exit(2);
        }
        Properties props = new Properties();
        props.setProperty("indexDir", args[0]);
        props.setProperty("title.type", "string");
        props.setProperty("body.type", "string");
        SearchEngine engine = new SearchEngine(props);
        String query = null;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("-q") && i + 1 < args.length) {
                query = args[++i];
            } else {
                index(engine, new File(args[i]));
            }
        }
        // Flushing first writes the documents just indexed to the index, so the count or search
        // below sees them.
        engine.flush();
        if (query == null) {
            System.out.println(engine.getNDocs() + " documents");
        } else {
            search(engine, query);
        }
        engine.close();
    }

    static void index(SearchEngine engine, File file) throws Exception {
        String name = file.getName().toLowerCase();
        // The text after the last dot. A name without a dot gives the whole name, for example
        // "readme".
        String type = name.substring(name.lastIndexOf('.') + 1);
        if (type.matches("zip|sxw|sxc|sxi|sxg|sxm")) {
            Request request = new Request();
            request.url = file.getPath();
            request.type = type;
            ZipDocumentSource source = new ZipDocumentSource(request, new Options(engine));
            source.processAll(false, true);
            source.close();
            return;
        }
        // The document is keyed by its path, so indexing the same path again uses the same key.
        Map<String, Object> doc = new HashMap<String, Object>();
        doc.put("title", file.getName());
        // Bytes that are not valid UTF-8 are replaced, not rejected.
        doc.put("body", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        engine.index(file.getPath(), doc);
    }

    static void search(SearchEngine engine, String query) throws Exception {
        ResultSet results = engine.search(query, null, null);
        if (results.querySyntaxError()) {
            System.out.println("The query has a syntax error: " + query);
            return;
        }
        System.out.println(results.size() + " hits in " + results.getQueryTime() + " ms");
        // Empty passage and context tags: only the matches are marked, between brackets.
        SimpleHighlighter highlighter = new SimpleHighlighter("", "", "[", "]");
        // Only the first ten hits are printed; size() above counts all of them.
        Iterator<?> iter = results.getResults(0, 10).iterator();
        while (iter.hasNext()) {
            Result r = (Result) iter.next();
            System.out.println(r.getScore() + "  " + r.getField("title"));
            List<?> passages = r.getPassages(null, 120, 10);
            if (!passages.isEmpty()) {
                String text = ((Passage) passages.get(0)).highlight(highlighter, false);
                // Newlines become spaces so each passage prints on one line.
                System.out.println("    " + text.replace('\n', ' '));
            }
        }
    }
}
