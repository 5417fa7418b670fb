#!/usr/bin/env python3
"""Stand-in for the management server (not part of the product): a small HTTP server that answers
PollingScmProxy/BasicScmProxy from the files of this folder, read again on every request, so a
changed file is what the next poll sees.

  GET /descriptor/fragmentHashes      {"scmDescriptor": sha1, "configDefaults": sha1} of the files
  GET /descriptor/fragments/<name>    <name>.json (scmDescriptor.json, configDefaults.json)
  GET /metricSchema                   the metric schema: --schema FILE as it is when it holds
                                      metricsHash and metrics (what MetricSchemaStandIn prints: the
                                      shipped schema with its aggregates); otherwise the metrics of
                                      a schema.json (default the shipped one) with its sha1 as hash
  GET /monitoringTypes                monitoringTypes.json: the attributes and entity types of the
                                      service plugins (Kafka, Kudu), registered by the daemon at start
  GET /credentials/impala             credentials-impala.json
  GET /credentials/zkJmx              credentials-zkJmx.json

The REST API calls of the audit server's CmApiClient, answered from cmApi.json (its clusters with
their services and service settings, the management roles with their settings, the hosts); a
setting's value that is not a string in the file is sent as its JSON text:
  GET /api/clusters                                  {"items": [{name}]}
  GET /api/clusters/<c>/services[?view=summary]      {"items": [{name, type}]}
  GET /api/clusters/<c>/services/<s>/config          {"items": [{name, value}]}
  GET /api/cm/service/roles                          {"items": [{name, type, hostRef: {hostId}}]}
  GET /api/cm/service/roles/<r>/config               {"items": [{name, value}]}
  GET /api/hosts/<hostId>                            {hostId, hostname}

Every request needs HTTP basic authentication with --user/--password (the daemon's
scm.server.user/scm.server.password); scm.server.url is http://<host>:<port>/.

  python3 scm_server.py [--host 127.0.0.1] [--port 7180] [--user admin] [--password admin]
                       [--folder DIR] [--schema FILE]
--port 0 takes a free port; the first line printed names the URL.
"""
import argparse
import base64
import hashlib
import json
import os
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FOLDER = os.path.dirname(os.path.abspath(__file__))  # --folder changes it
FRAGMENTS = ("scmDescriptor", "configDefaults")
SCHEMA = os.path.join(FOLDER, "..", "..", "001_com", "src", "main", "resources", "schema.json")
FILES = {
    "/credentials/impala": "credentials-impala.json",
    "/credentials/zkJmx": "credentials-zkJmx.json",
    "/monitoringTypes": "monitoringTypes.json",
}
for _name in FRAGMENTS:
    FILES["/descriptor/fragments/" + _name] = _name + ".json"


def read(name):
    with open(os.path.join(FOLDER, name), "rb") as f:
        return f.read()


def items(entries):
    return {"items": list(entries)}


def config(entry):
    return items({"name": name, "value": value if isinstance(value, str) else json.dumps(value)}
                 for name, value in entry.get("config", {}).items())


def api(path):
    """The answer to GET /api/<path> from cmApi.json, or None when it names nothing there."""
    parts = [urllib.parse.unquote(p) for p in path.split("/")[2:]]
    data = json.loads(read("cmApi.json"))
    clusters = {c["name"]: c for c in data["clusters"]}
    roles = {r["name"]: r for r in data["mgmtRoles"]}
    hosts = {h["hostId"]: h for h in data["hosts"]}
    if parts == ["clusters"]:
        return items({"name": name} for name in clusters)
    if len(parts) in (3, 5) and parts[0] == "clusters" and parts[1] in clusters \
            and parts[2] == "services":
        services = {s["name"]: s for s in clusters[parts[1]]["services"]}
        if len(parts) == 3:
            return items({"name": s["name"], "type": s["type"]} for s in services.values())
        if parts[3] in services and parts[4] == "config":
            return config(services[parts[3]])
    if parts == ["cm", "service", "roles"]:
        return items({"name": r["name"], "type": r["type"], "hostRef": r["hostRef"]}
                     for r in roles.values())
    if len(parts) == 5 and parts[:3] == ["cm", "service", "roles"] and parts[3] in roles \
            and parts[4] == "config":
        return config(roles[parts[3]])
    if len(parts) == 2 and parts[0] == "hosts" and parts[1] in hosts:
        return {"hostId": parts[1], "hostname": hosts[parts[1]]["hostname"]}
    return None


class Handler(BaseHTTPRequestHandler):
    expected_auth = None

    def do_GET(self):
        if self.headers.get("Authorization") != self.expected_auth:
            self.send_response(401)
            self.send_header("WWW-Authenticate", 'Basic realm="scm"')
            self.end_headers()
            return
        path = self.path.split("?", 1)[0].rstrip("/")
        try:
            answer = api(path) if path.startswith("/api/") else None
            if path == "/descriptor/fragmentHashes":
                body = json.dumps({n: hashlib.sha1(read(n + ".json")).hexdigest()
                                   for n in FRAGMENTS}).encode("utf-8")
            elif path == "/metricSchema":
                with open(SCHEMA, "rb") as f:
                    schema = f.read()
                parsed = json.loads(schema)
                if "metricsHash" in parsed:
                    body = schema
                else:
                    body = json.dumps({"metricsHash": hashlib.sha1(schema).hexdigest(),
                                       "metrics": list(parsed.values())}).encode("utf-8")
            elif path in FILES:
                body = read(FILES[path])
            elif path.startswith("/api/") and answer is not None:
                body = json.dumps(answer).encode("utf-8")
            else:
                self.send_error(404)
                return
        except (OSError, ValueError, KeyError) as e:
            self.send_error(500, str(e))
            return
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    global FOLDER, SCHEMA
    p = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--port", type=int, default=7180)
    p.add_argument("--user", default="admin")
    p.add_argument("--password", default="admin")
    p.add_argument("--folder", default=FOLDER, help="where the files are (default: this folder)")
    p.add_argument("--schema", default=SCHEMA, help="the metric schema file (default: the shipped one)")
    a = p.parse_args()
    FOLDER = a.folder
    SCHEMA = a.schema
    Handler.expected_auth = "Basic " + base64.b64encode(
        ("%s:%s" % (a.user, a.password)).encode("utf-8")).decode("ascii")
    server = ThreadingHTTPServer((a.host, a.port), Handler)
    print("management server stand-in on http://%s:%d/" % (a.host, server.server_port), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
