"""Stands in for the Odoo server for Teamwork's runs and tests.

Serves the two XML-RPC endpoints the client uses (/xmlrpc/2/common and /xmlrpc/2/object)
on 127.0.0.1, working on an in-memory copy of the data loaded from odoo_data.json.
Usage: python3 stubs/odoo_server.py [--port N] [--data FILE]
"""
import argparse
import datetime
import json
import os
from xmlrpc.client import Fault
from xmlrpc.server import SimpleXMLRPCRequestHandler, SimpleXMLRPCServer

# many2one fields: stored as ids, read back as [id, name] from this table of the data
M2O = {"project_id": "project.project", "user_id": "users", "stage_id": "project.task.type",
       "task_id": "project.task", "employee_id": "hr.employee",
       "department_id": "hr.department", "job_id": "hr.job"}
MODELS = ("hr.employee", "project.project", "project.task", "account.analytic.line")
DATA = {}


def utc_now():
    moment = datetime.datetime.now(datetime.timezone.utc)
    return moment, moment.strftime("%Y-%m-%d %H:%M:%S")


def find(table, rec_id):
    return next((r for r in DATA.get(table, []) if r["id"] == rec_id), None)


def raw(model, rec, field):
    """The stored value of a field (a task's stage_type is computed from its stage)."""
    if model == "project.task" and field == "stage_type":
        stage = find("project.task.type", rec.get("stage_id"))
        return stage["type"] if stage else False
    value = rec.get(field)
    return False if value is None else value


def shown(model, rec, field):
    """A field as it goes back to the client: never None, many2one as [id, name]."""
    value = raw(model, rec, field)
    if model == "project.task" and field == "code":
        return value or ""
    if field in M2O:
        target = find(M2O[field], value) if value else None
        return [value, target.get("name") or ""] if target else False
    return value


def matches(model, rec, clause):
    if not (isinstance(clause, list) and len(clause) == 3 and clause[1] == "="):
        raise Fault(2, "unsupported domain clause: %r" % (clause,))
    field, _, value = clause
    if field in M2O and isinstance(value, list):
        value = value[0] if value else False
    return raw(model, rec, field) == value


def search_read(model, args, kwargs, alternatives=False):
    """Plain clauses must all match; clauses wrapped in a one-item list are alternatives."""
    domain = args[0] if args else []
    fields = kwargs.get("fields", args[1] if len(args) > 1 else None) or []
    limit = kwargs.get("limit", args[2] if len(args) > 2 else None) or None
    plain = [c for c in domain if not (isinstance(c, list) and len(c) == 1)]
    wrapped = [c[0] for c in domain if isinstance(c, list) and len(c) == 1]
    if wrapped and not alternatives:
        raise Fault(2, "invalid domain: %r" % (domain,))
    found = [r for r in DATA[model] if all(matches(model, r, c) for c in plain)
             and (not wrapped or any(matches(model, r, c) for c in wrapped))][:limit]
    if not fields:
        fields = list(dict.fromkeys(f for r in found for f in r if not f.startswith("_")))
        fields += ["stage_type"] if model == "project.task" else []
    fields = ["id"] + [f for f in fields if f != "id"]
    return [{f: shown(model, r, f) for f in fields} for r in found]


def clean(vals):
    """Empty strings become False; many2one values given as [id, name] keep the id."""
    out = {}
    for key, value in vals.items():
        if key in M2O and isinstance(value, list):
            value = value[0] if value else False
        out[key] = False if value == "" or value is None else value
    return out


def create(model, vals):
    vals, (moment, created) = clean(vals), utc_now()
    rec = {"id": max([r["id"] for r in DATA[model]], default=0) + 1}
    if model == "project.task":
        if not vals.get("name"):
            raise Fault(2, "The field 'Title' (name) is required on project.task")
        rec.update(active=True, is_user_working=False, date_end=False, priority="0",
                   stage_id=DATA["project.task.type"][0]["id"], create_date=created)
        rec.update(vals)
        rec["code"] = rec.get("code") or "T%d" % rec["id"]
    else:  # account.analytic.line; _last_update is the timestamp the hours count from
        for key in ("name", "date", "project_id", "task_id", "user_id", "employee_id"):
            rec[key] = vals.get(key, False)
        rec.update(unit_amount=float(vals.get("unit_amount") or 0), create_date=created,
                   _last_update=moment.timestamp())
    DATA[model].append(rec)
    return rec["id"]


def records(model, ids):
    found = [find(model, i) for i in ids]
    if None in found:
        raise Fault(2, "%s: record(s) %r do not exist" % (model, ids))
    return found


def update_timesheet(ids, values):
    moment, text = utc_now()
    for rec in records("account.analytic.line", ids):
        rec["name"] = values.get("description", rec["name"])
        rec["unit_amount"] += (moment.timestamp() - rec["_last_update"]) / 3600.0
        rec["_last_update"] = moment.timestamp()
    return text


def find_user(db, password, login=None, uid=None):
    return next((u for u in DATA["users"] if db == DATA["db"] and u["password"] == password
                 and (u["login"] == login if uid is None else u["id"] == uid)), None)


def authenticate(db, login, password, context=None):
    user = find_user(db, password, login=login)
    if not user or user.get("tfa_code") and (context or {}).get("tfa_code") != user["tfa_code"]:
        return False
    return user["id"]


def execute_kw(db, uid, password, model, method, args, kwargs=None):
    if not find_user(db, password, uid=uid):
        raise Fault(3, "Access denied")
    kwargs = kwargs or {}
    if model in MODELS and method == "search_read":
        return search_read(model, args, kwargs)
    if model == "project.task" and method == "timesheet_app_search_read":
        return search_read(model, args, kwargs, alternatives=True)
    if model in ("project.task", "account.analytic.line") and method == "create":
        return create(model, args[0])
    if model == "project.task" and method == "write":
        for rec in records(model, args[0]):
            rec.update(clean(args[1]))
        return True
    if model == "account.analytic.line" and method == "update_timesheet_from_other_app":
        return update_timesheet(args[0], args[1])
    raise Fault(2, "%s.%s is not available" % (model, method))


class Handler(SimpleXMLRPCRequestHandler):
    rpc_paths = ("/xmlrpc/2/common", "/xmlrpc/2/object")


class Server(SimpleXMLRPCServer):
    def _dispatch(self, method, params):
        """Runs the call and prints one line: method, model, arguments (or login), result."""
        call = (method,) + tuple(params[3:] if method == "execute_kw" else params[1:2])
        try:
            result = super()._dispatch(method, params)
        except Exception as error:
            fault = error if isinstance(error, Fault) else Fault(1, "%s: %s" % (
                type(error).__name__, error))
            print(*call, "-> Fault:", fault.faultString, flush=True)
            raise fault
        print(*call, "->", result, flush=True)
        return result


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8069)
    parser.add_argument("--data", default=os.path.join(
        os.path.dirname(os.path.abspath(__file__)), "odoo_data.json"))
    options = parser.parse_args()
    with open(options.data) as f:
        DATA.update(json.load(f))
    server = Server(("127.0.0.1", options.port), requestHandler=Handler, logRequests=False)
    server.register_function(authenticate)
    server.register_function(execute_kw)
    print("listening on 127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
