#!/usr/bin/env python3
"""Stand-in for the web servers of cluster roles (not part of the product): one small HTTP server
that listens on several ports and answers each port from one folder of this directory, the way
the service monitor's pollers read the roles:

  GET /jmx[?qry=<domain>:<key=value,...|*>]   <folder>/jmx.json, beans filtered as the Hadoop
                                              JMX servlet does (qry=Hadoop:* keeps the Hadoop domain)
  GET /ws/v1/cluster/apps[?states=A,B&finishedTimeBegin=ms&finishedTimeEnd=ms]
                                              <folder>/ws/v1/cluster/apps.json, apps filtered
  GET /<path>                                 <folder>/<path>.json

Files are read again on each request. A top-level "_about" key of a file says what it is and is
not served. Default ports: 9870 = namenode (HDFS NameNode web UI), 8088 = resourcemanager (YARN
ResourceManager web UI), as the stand-in descriptor in ../scm configures the roles.

  python3 cluster_server.py [--host 127.0.0.1] [--serve 9870=namenode] [--serve 8088=resourcemanager]
"""
import argparse
import fnmatch
import json
import os
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))


def load(folder, path):
    name = os.path.normpath(os.path.join(folder, path.strip("/") + ".json"))
    if not name.startswith(folder + os.sep) or not os.path.isfile(name):
        return None
    with open(name, "rb") as f:
        doc = json.load(f)
    if isinstance(doc, dict):
        doc.pop("_about", None)
    return doc


def bean_matches(name, qry):
    """True when the bean's object name matches a JMX object name pattern."""
    domain, _, props = name.partition(":")
    qdomain, _, qprops = qry.partition(":")
    if not fnmatch.fnmatchcase(domain, qdomain):
        return False
    have = dict(p.split("=", 1) for p in props.split(",") if "=" in p)
    wildcard = False
    for p in qprops.split(","):
        if p == "*":
            wildcard = True
        elif "=" in p:
            k, v = p.split("=", 1)
            if k not in have or not fnmatch.fnmatchcase(have[k], v):
                return False
    return wildcard or len(have) == len([p for p in qprops.split(",") if "=" in p])


def filter_apps(doc, query):
    apps = (doc.get("apps") or {}).get("app") or []
    states = set(s.upper() for v in query.get("states", []) for s in v.split(",") if s)
    begin = int(query.get("finishedTimeBegin", ["0"])[0])
    end = int(query.get("finishedTimeEnd", ["0"])[0])
    kept = [a for a in apps
            if (not states or a.get("state", "").upper() in states)
            and (not begin or a.get("finishedTime", 0) >= begin)
            and (not end or a.get("finishedTime", 0) <= end)]
    return {"apps": {"app": kept} if kept else None}


def handler_for(folder):
    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            url = urlsplit(self.path)
            query = parse_qs(url.query)
            path = url.path.rstrip("/") or "/index"
            doc = load(folder, path)
            if doc is None:
                self.send_error(404)
                return
            if path == "/jmx" and "qry" in query:
                doc = {"beans": [b for b in doc.get("beans", [])
                                 if bean_matches(b.get("name", ""), query["qry"][0])]}
            elif path == "/ws/v1/cluster/apps":
                doc = filter_apps(doc, query)
            body = json.dumps(doc, indent=2).encode("utf-8")
            self.send_response(200)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def log_message(self, fmt, *args):
            pass
    return Handler


def main():
    p = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--serve", action="append", metavar="PORT=FOLDER",
                   help="answer PORT from FOLDER (relative to this directory)")
    a = p.parse_args()
    serves = a.serve or ["9870=namenode", "8088=resourcemanager"]
    servers = []
    for s in serves:
        port, folder = s.split("=", 1)
        server = ThreadingHTTPServer((a.host, int(port)),
                                     handler_for(os.path.join(HERE, folder)))
        servers.append(server)
        print("%s on http://%s:%d/" % (folder, a.host, server.server_port), flush=True)
    for server in servers[1:]:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    servers[0].serve_forever()


if __name__ == "__main__":
    main()
