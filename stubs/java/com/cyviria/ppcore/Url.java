// Stand-in for the ppcore media core's Url: splits "scheme://host[:port][/path][?name=value&...]" into Host and QueryList.
package com.cyviria.ppcore;

import java.util.ArrayList;
import java.util.List;

public class Url {
    public static class Query {
        public String Name;
        public String Value;
    }

    public String Host;
    public List<Query> QueryList = new ArrayList<Query>();

    public void parseUrl(String url) {
        QueryList.clear();
        int start = url.indexOf("://");
        start = start == -1 ? 0 : start + 3;
        int q = url.indexOf('?', start);
        String authority = q == -1 ? url.substring(start) : url.substring(start, q);
        int end = authority.length();
        for (char c : new char[] {'/', ':'}) {
            int i = authority.indexOf(c);
            if (i != -1 && i < end)
                end = i;
        }
        Host = authority.substring(0, end);
        if (q == -1)
            return;
        for (String pair : url.substring(q + 1).split("&")) {
            if (pair.length() == 0)
                continue;
            int eq = pair.indexOf('=');
            Query query = new Query();
            query.Name = eq == -1 ? pair : pair.substring(0, eq);
            query.Value = eq == -1 ? "" : pair.substring(eq + 1);
            QueryList.add(query);
        }
    }
}
