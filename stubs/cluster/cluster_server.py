#!/usr/bin/env python3
"""Stand-in for the web servers of cluster roles (not part of the product): one small HTTP server
that listens on several ports and answers each port from one folder of this directory, the way
the service monitor's pollers read the roles:

  GET /jmx[?qry=<domain>:<key=value,...|*>]   <folder>/jmx.json, beans filtered as the Hadoop
                                              JMX servlet does (qry=Hadoop:* keeps the Hadoop domain)
  GET /ws/v1/cluster/apps[?states=A,B&finishedTimeBegin=ms&finishedTimeEnd=ms]
                                              <folder>/ws/v1/cluster/apps.json, apps filtered
  GET /<path>                                 <folder>/<path>.json
  GET|PUT|DELETE /webhdfs/v1/<path>?op=...     WebHDFS (GETFILESTATUS, LISTSTATUS, OPEN, CREATE,
                                              MKDIRS, SETOWNER, DELETE) on the files of <folder>/fs,
                                              for folders that have one (the NameNode's)

Query strings are ignored otherwise (/jsonmetrics?json reads <folder>/jsonmetrics.json,
/oozie/v1/admin/list_sharelib?lib=oozie reads <folder>/oozie/v1/admin/list_sharelib.json).

Files are read again on each request. A top-level "_about" key of a file says what it is and is
not served. Default ports, the roles' default web ports (the stand-in descriptor in ../scm
configures the NameNode's and the ResourceManager's): 9870 = namenode (HDFS NameNode web UI),
8088 = resourcemanager (YARN ResourceManager web UI), 25010 = statestore (Impala StateStore),
15001 = llama (Llama ApplicationMaster), 11000 = oozie (Oozie server), 8983 = solr (Solr server),
24042 = kafka (Kafka broker HTTP metrics), 8051 = kudu (Kudu master web UI).

  python3 cluster_server.py [--host 127.0.0.1] [--serve PORT=FOLDER ...]
"""
import argparse
import fnmatch
import json
import os
import shutil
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


def file_status(path, suffix):
    st = os.stat(path)
    return {"pathSuffix": suffix, "type": "DIRECTORY" if os.path.isdir(path) else "FILE",
            "length": 0 if os.path.isdir(path) else st.st_size, "owner": "hdfs",
            "group": "supergroup", "permission": "%o" % (st.st_mode & 0o777),
            "accessTime": int(st.st_atime * 1000), "modificationTime": int(st.st_mtime * 1000),
            "blockSize": 134217728, "replication": 0 if os.path.isdir(path) else 3}


def webhdfs(handler, method, root, url, query):
    """Answers one WebHDFS call on the files under root; returns (code, json or bytes, headers)."""
    rel = url.path[len("/webhdfs/v1"):].lstrip("/")
    path = os.path.normpath(os.path.join(root, rel))
    if path != root and not path.startswith(root + os.sep):
        return 403, {"RemoteException": {"exception": "AccessControlException",
                                         "message": "Outside the file system"}}, {}
    op = query.get("op", [""])[0].upper()
    arg = lambda k, d=None: query.get(k, [d])[0]
    missing = (404, {"RemoteException": {"exception": "FileNotFoundException",
                                         "message": "File does not exist: /" + rel}}, {})
    if op == "GETFILESTATUS":
        return (200, {"FileStatus": file_status(path, "")}, {}) if os.path.exists(path) else missing
    if op == "LISTSTATUS":
        if not os.path.exists(path):
            return missing
        names = sorted(os.listdir(path)) if os.path.isdir(path) else [""]
        return 200, {"FileStatuses": {"FileStatus": [
            file_status(os.path.join(path, n), n) for n in names]}}, {}
    if op == "OPEN":
        if not os.path.isfile(path):
            return missing
        if arg("datanode") != "true":
            return 307, b"", {"Location": handler.path + "&datanode=true"}
        with open(path, "rb") as f:
            return 200, f.read(), {}
    if op == "CREATE":
        if os.path.exists(path) and arg("overwrite", "false") != "true":
            return 403, {"RemoteException": {"exception": "FileAlreadyExistsException",
                                             "message": "/" + rel + " already exists"}}, {}
        if arg("datanode") != "true":
            return 307, b"", {"Location": "http://%s:%d%s&datanode=true" % (
                handler.server.server_address[0], handler.server.server_port, handler.path)}
        os.makedirs(os.path.dirname(path), exist_ok=True)
        length = int(handler.headers.get("Content-Length") or 0)
        with open(path, "wb") as f:
            f.write(handler.rfile.read(length))
        return 201, b"", {"Location": "hdfs://" + url.path[len("/webhdfs/v1"):]}
    if op == "MKDIRS":
        os.makedirs(path, mode=int(arg("permission", "755"), 8), exist_ok=True)
        return 200, {"boolean": True}, {}
    if op == "SETOWNER":
        return (200, b"", {}) if os.path.exists(path) else missing
    if op == "DELETE":
        if not os.path.exists(path) or path == root:
            return 200, {"boolean": False}, {}
        if os.path.isdir(path):
            if os.listdir(path) and arg("recursive", "false") != "true":
                return 403, {"RemoteException": {"exception": "PathIsNotEmptyDirectoryException",
                                                 "message": "/" + rel + " is non empty"}}, {}
            shutil.rmtree(path)
        else:
            os.remove(path)
        return 200, {"boolean": True}, {}
    return 400, {"RemoteException": {"exception": "IllegalArgumentException",
                                     "message": "Invalid value for webhdfs parameter op: " + op}}, {}


def handler_for(folder):
    class Handler(BaseHTTPRequestHandler):
        def answer(self, code, body, headers):
            if isinstance(body, dict):
                body = json.dumps(body).encode("utf-8")
                headers["Content-Type"] = "application/json"
            self.send_response(code)
            for k, v in headers.items():
                self.send_header(k, v)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def webhdfs(self, method):
            url = urlsplit(self.path)
            root = os.path.join(folder, "fs")
            if not url.path.startswith("/webhdfs/v1") or not os.path.isdir(root):
                self.send_error(404)
                return True
            self.answer(*webhdfs(self, method, os.path.realpath(root), url, parse_qs(url.query)))
            return True

        def do_PUT(self):
            self.webhdfs("PUT")

        def do_DELETE(self):
            self.webhdfs("DELETE")

        def do_GET(self):
            url = urlsplit(self.path)
            query = parse_qs(url.query)
            if url.path.startswith("/webhdfs/v1"):
                self.webhdfs("GET")
                return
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
    serves = a.serve or ["9870=namenode", "8088=resourcemanager", "25010=statestore",
                         "15001=llama", "11000=oozie", "8983=solr", "24042=kafka", "8051=kudu"]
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
