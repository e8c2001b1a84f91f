#!/usr/bin/env python3
"""Stand-in for two servers that can't be reached here, serving the advisories in advisories.json:

- the NVD CVE API 2.0: GET /rest/json/cves/2.0?cveId=<id> answers in the API's JSON shape (an
  unknown CVE gets an answer with no vulnerabilities);
- the vulnerability web pages: GET /vuln/<id> answers an HTML page with the advisory's title, a
  link per CVE and CWE id and its CVSS breakdown (404 for an unknown id).

Usage: server.py [port]; the port defaults to $STAND_IN_PORT, else 8787. Listens on localhost.
"""
import html
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

ADVISORIES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "advisories.json")
CVSS_TITLES = [("attackVector", "Attack Vector"), ("attackComplexity", "Attack Complexity"),
               ("privilegesRequired", "Privileges Required"), ("userInteraction", "User Interaction"),
               ("scope", "Scope"), ("confidentialityImpact", "Confidentiality"),
               ("integrityImpact", "Integrity"), ("availabilityImpact", "Availability")]


def load_advisories():
    with open(ADVISORIES, encoding="utf-8") as f:
        return json.load(f)


def nvd_answer(cve_id):
    found = [{"cve": {"id": cve_id, "metrics": {"cvssMetricV31": [{
        "source": "nvd@nist.gov", "type": "Primary",
        "cvssData": dict(a["cvss"], version="3.1")}]}}}
        for a in load_advisories() if cve_id in a["cves"]][:1]
    return {"resultsPerPage": len(found), "startIndex": 0, "totalResults": len(found),
            "format": "NVD_CVE", "version": "2.0", "vulnerabilities": found}


def vuln_page(advisory):
    links = "".join('<li><a href="/cve/%s">%s</a></li>' % (i, i) for i in advisory["cves"])
    links += "".join('<li><a href="/cwe/%d">CWE-%d</a></li>' % (i, i) for i in advisory["cwes"])
    items = "".join('<li class="cvss-breakdown__item"><span class="cvss-breakdown__title">%s</span>'
                    '<span class="cvss-breakdown__desc">%s</span></li>'
                    % (title, advisory["cvss"][key].capitalize()) for key, title in CVSS_TITLES)
    return ("<!DOCTYPE html><html><head><title>%s</title></head><body><h1>%s</h1><ul>%s</ul>"
            "<ul class=\"cvss-breakdown\">%s</ul></body></html>"
            % ((html.escape(advisory["title"]),) * 2 + (links, items)))


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/rest/json/cves/2.0":
            cve_id = parse_qs(url.query).get("cveId", [""])[0]
            self.answer(200, "application/json", json.dumps(nvd_answer(cve_id)))
            return
        if url.path.startswith("/vuln/"):
            for advisory in load_advisories():
                if advisory["id"] == url.path[len("/vuln/"):]:
                    self.answer(200, "text/html; charset=utf-8", vuln_page(advisory))
                    return
        self.answer(404, "text/plain", "not found\n")

    def answer(self, status, content_type, body):
        data = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("STAND_IN_PORT", "8787"))
    print("stand-in server on http://localhost:%d" % port, flush=True)
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
