/*
 * Stand-in for the CRM proxy of the app's own backend (api/v1/ibx/sfdc/v3/{dataSourceId}/...),
 * part of BackendStandIn. CRM records live in the calling user's store, per data source and
 * record type (collection "crm:<dataSourceId>:<Type>", e.g. crm:ds1:Contact). Records the app
 * only reads (object types, permissions, currency, org prefs, folders, task settings, and the org's
 * metadata: RecordType {name, sobjectType, layoutId, defaultRecordTypeMapping}, Layout
 * {sobjectType, sections: [{heading, rows: [[field name, ...]]}]} and Field {sobjectType, name,
 * label, type, length, required, pickListValues, referencedTypes}) are put in with
 * BackendStandIn.add(email, "crm:<ds>:<name>", record) by a test or the start; create options,
 * page layouts and new records are worked out from them. licenseInfo always answers that there is
 * no licence.
 */
package com.calvovik.backend;

import com.calvovik.backend.BackendStandIn.Fail;
import com.calvovik.backend.BackendStandIn.Req;
import com.calvovik.backend.BackendStandIn.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.calvovik.backend.BackendStandIn.all;
import static com.calvovik.backend.BackendStandIn.arr;
import static com.calvovik.backend.BackendStandIn.coll;
import static com.calvovik.backend.BackendStandIn.mentions;
import static com.calvovik.backend.BackendStandIn.put;
import static com.calvovik.backend.BackendStandIn.str;

public class CrmStandIn {

    /** The list of CrmQueryResultDTO that holds records of a type; other types go to customObjectsByType. */
    private static final String[][] LISTS = {
            {"Account", "accounts"}, {"Contact", "contacts"}, {"Lead", "leads"}, {"Opportunity", "opportunities"},
            {"Case", "cases"}, {"Task", "tasks"}, {"Event", "events"}, {"EmailTemplate", "emailTemplates"},
            {"Folder", "folders"}, {"User", "users"}, {"Contract", "contracts"}, {"Order", "orders"},
            {"Quote", "quotes"}, {"Solution", "solutions"}, {"Campaign", "campaigns"}, {"Asset", "assets"},
            {"Product2", "products"}, {"CollaborationGroup", "collaborationGroups"}, {"OpportunityStage", "opportunityStages"}};

    /** The id the org gives every object's master record type. */
    private static final String MASTER_RECORD_TYPE = "012000000000000AAA";

    private static Map<String, JsonObject> records(User u, String ds, String type) {
        return coll(u, "crm:" + ds + ":" + type);
    }

    private static JsonObject stored(User u, String ds, String name, String id) {
        JsonObject o = records(u, ds, name).get(id);
        if (o == null) {
            o = new JsonObject();
            o.addProperty("httpResponseCode", 404);
            o.addProperty("errorCode", "NOT_FOUND");
            o.addProperty("errorMessage", "No " + name + " " + id);
            return o;
        }
        o = o.deepCopy();
        o.addProperty("httpResponseCode", 200);
        return o;
    }

    private static String listName(String type) {
        for (String[] l : LISTS) {
            if (l[0].equalsIgnoreCase(type)) {
                return l[1];
            }
        }
        return null;
    }

    /** A CrmQueryResultDTO holding the records of one or more types. */
    private static JsonObject result(String typeString) {
        JsonObject r = new JsonObject();
        r.addProperty("typeString", typeString);
        r.addProperty("httpResponseCode", 200);
        r.addProperty("totalSize", 0);
        r.add("customObjectsByType", new JsonObject());
        return r;
    }

    private static void addTo(JsonObject result, String type, JsonObject record) {
        String list = listName(type);
        JsonArray a;
        if (list != null) {
            a = arr(result, list);
        } else {
            JsonObject custom = result.getAsJsonObject("customObjectsByType");
            if (!custom.has(type)) {
                custom.add(type, new JsonArray());
            }
            a = custom.getAsJsonArray(type);
        }
        a.add(record);
        result.addProperty("totalSize", result.get("totalSize").getAsInt() + 1);
    }

    private static List<String> types(JsonObject query) {
        List<String> types = new ArrayList<>();
        for (String key : new String[] {"typesString", "types"}) {
            for (JsonElement t : arr(query, key)) {
                if (!types.contains(t.getAsString())) {
                    types.add(t.getAsString());
                }
            }
        }
        if (str(query, "typeString") != null && !types.contains(str(query, "typeString"))) {
            types.add(str(query, "typeString"));
        }
        return types;
    }

    private static JsonObject created(String type, List<JsonObject> records) {
        JsonObject r = new JsonObject();
        r.addProperty("typeString", type);
        r.addProperty("recordsCreated", records.size());
        r.addProperty("httpResponseCode", 201);
        r.add("createdData", records.isEmpty() ? JsonNull.INSTANCE : records.get(0));
        JsonObject byId = new JsonObject();
        for (JsonObject record : records) {
            byId.add(str(record, "id"), record);
        }
        r.add("createdObjects", byId);
        return r;
    }

    private static JsonObject store(User u, String ds, String type, JsonObject record) {
        record.addProperty("type", type);
        record.addProperty("lastModifiedDate", System.currentTimeMillis());
        return put(u, "crm:" + ds + ":" + type, record);
    }

    static JsonElement route(Req req) {
        User u = req.user;
        if (req.is("GET", "ibx/sfdc/v3/localeInformation/{}")) {
            return locale(req.arg(0));
        }
        if (req.is("GET", "ibx/sfdc/v3/orgPrefs")) {
            JsonObject prefs = new JsonObject();
            for (JsonObject p : coll(u, "crmOrgPrefs").values()) {
                prefs.add(str(p, "id"), p.get("value"));
            }
            return prefs;
        }
        if (!req.is(req.method, "ibx/sfdc/v3/{}/**")) {
            return null;
        }
        String ds = req.arg(0);
        BackendStandIn.get(u, "datasources", ds);
        if (req.is("GET", "ibx/sfdc/v3/{}/licenseInfo")) {
            // No licence exists here, nor a trial: access is always refused.
            JsonObject licence = new JsonObject();
            licence.addProperty("allowAccess", false);
            licence.addProperty("whitelisted", false);
            licence.add("trialExpires", JsonNull.INSTANCE);
            licence.addProperty("httpResponseCode", 403);
            licence.addProperty("errorCode", "NO_LICENSE");
            licence.addProperty("errorMessage", "No licence");
            return licence;
        }
        if (req.is("GET", "ibx/sfdc/v3/{}/objects")) {
            JsonObject labels = new JsonObject();
            for (JsonObject o : records(u, ds, "objects").values()) {
                labels.add(str(o, "id"), o.get("label"));
            }
            JsonObject r = new JsonObject();
            r.add("displayStringsByObjectIds", labels);
            r.addProperty("httpResponseCode", 200);
            return r;
        }
        if (req.is("POST", "ibx/sfdc/v3/{}/pageLayout/{}")) {
            List<String> types = types(req.obj());
            return pageLayout(u, ds, types.isEmpty() ? null : types.get(0), req.arg(1),
                    !"false".equals(req.param("displayNonRequiredFields")));
        }
        if (req.is("GET", "ibx/sfdc/v3/{}/dataPermissions")) {
            return stored(u, ds, "permissions", "permissions");
        }
        if (req.is("GET", "ibx/sfdc/v3/{}/currencyInformation")) {
            return stored(u, ds, "currency", "currency");
        }
        if (req.is("POST", "ibx/sfdc/v3/{}/dataCreateOptions")) {
            JsonObject query = req.obj();
            List<String> types = types(query);
            return createOptions(u, ds, types.isEmpty() ? null : types.get(0), arr(query, "emailAddresses"));
        }
        if (req.is("GET", "ibx/sfdc/v3/{}/invalidateCache")) {
            return JsonNull.INSTANCE;
        }
        if (req.is("GET", "ibx/sfdc/v3/{}/favoriteObjects")) {
            JsonObject fav = records(u, ds, "favorites").get("favorites");
            return fav == null ? new JsonArray() : fav.get("names");
        }
        if (req.is("POST", "ibx/sfdc/v3/{}/favoriteObjects")) {
            JsonObject fav = new JsonObject();
            fav.addProperty("id", "favorites");
            fav.add("names", req.array());
            put(u, "crm:" + ds + ":favorites", fav);
            return JsonNull.INSTANCE;
        }
        if (req.is("POST", "ibx/sfdc/v3/{}/createNewCrmData")) {
            JsonObject body = req.obj();
            return createNew(u, ds, str(body, "typeString"),
                    body.has("createOption") ? body.getAsJsonObject("createOption") : new JsonObject());
        }
        if (req.is("POST", "ibx/sfdc/v3/{}/createCrmData")) {
            JsonObject body = req.obj();
            String type = types(body).isEmpty() ? "Event" : types(body).get(0);
            List<JsonObject> done = new ArrayList<>();
            for (JsonElement option : arr(body, "createOptions")) {
                JsonObject record = option.getAsJsonObject();
                record.remove("id");
                done.add(store(u, ds, type, record));
            }
            return created(type, done);
        }
        if (req.is("POST", "ibx/sfdc/v3/{}/updateCrmData")) {
            JsonObject body = req.obj();
            List<JsonObject> done = new ArrayList<>();
            for (JsonElement t : arr(body, "tasks")) {
                JsonObject task = BackendStandIn.get(u, "crm:" + ds + ":Task", str(t.getAsJsonObject(), "id"));
                for (Map.Entry<String, JsonElement> e : t.getAsJsonObject().entrySet()) {
                    task.add(e.getKey(), e.getValue());
                }
                task.addProperty("lastModifiedDate", System.currentTimeMillis());
                done.add(task);
            }
            JsonObject r = created("Task", done);
            r.addProperty("httpResponseCode", 200);
            return r;
        }
        if (req.is("POST", "ibx/sfdc/v3/{}/logPhoneCall") || req.is("POST", "ibx/sfdc/v3/{}/logEmail")) {
            JsonObject body = req.obj();
            JsonObject task = new JsonObject();
            boolean call = req.segs[4].equals("logPhoneCall");
            task.addProperty("taskSubtype", call ? "Call" : "Email");
            task.add(call ? "phoneCall" : "email", body.get(call ? "phoneCall" : "email"));
            task.addProperty("externalEventUniqueId", str(body, "externalEventUniqueId"));
            task.addProperty("emailDataSourceId", str(body, "emailDataSourceId"));
            task.add("attachmentFilenames", body.has("attachmentFilenames") ? body.get("attachmentFilenames") : new JsonArray());
            // The records the task is linked to, by object type.
            task.add("objectIdsByTypeId", body.has("objectIdsByTypeId") ? body.get("objectIdsByTypeId") : new JsonObject());
            List<JsonObject> done = new ArrayList<>();
            done.add(store(u, ds, "Task", task));
            return created("Task", done);
        }
        if (req.is("POST", "ibx/sfdc/v3/{}/queryCrmData")) {
            JsonObject query = req.obj();
            JsonArray results = new JsonArray();
            for (String type : types(query)) {
                JsonObject r = result(type);
                int limit = query.has("limit") && query.get("limit").getAsInt() > 0 ? query.get("limit").getAsInt() : Integer.MAX_VALUE;
                for (JsonObject record : records(u, ds, type).values()) {
                    if (r.get("totalSize").getAsInt() >= limit) {
                        break;
                    }
                    boolean byEmail = arr(query, "emailAddresses").size() == 0;
                    for (JsonElement email : arr(query, "emailAddresses")) {
                        byEmail |= email.getAsString().equalsIgnoreCase(str(record, "email"));
                    }
                    long modified = BackendStandIn.num(record, "lastModifiedDate");
                    if (byEmail && (!query.has("lowerBoundDate") || query.get("lowerBoundDate").isJsonNull() || modified >= query.get("lowerBoundDate").getAsLong())
                            && (!query.has("upperBoundDate") || query.get("upperBoundDate").isJsonNull() || modified <= query.get("upperBoundDate").getAsLong())) {
                        if (!query.has("countsOnly") || !query.get("countsOnly").getAsBoolean()) {
                            addTo(r, type, record);
                        } else {
                            r.addProperty("totalSize", r.get("totalSize").getAsInt() + 1);
                        }
                    }
                }
                results.add(r);
            }
            return results;
        }
        if (req.is("POST", "ibx/sfdc/v3/{}/searchCrmDataManyTypes")) {
            JsonObject search = req.obj();
            List<String> types = types(search);
            if (types.isEmpty()) {
                for (String name : u.data.keySet()) {
                    if (name.startsWith("crm:" + ds + ":") && Character.isUpperCase(name.charAt(name.lastIndexOf(':') + 1))) {
                        types.add(name.substring(name.lastIndexOf(':') + 1));
                    }
                }
            }
            JsonObject r = result(types.size() == 1 ? types.get(0) : null);
            int limit = search.has("limit") && search.get("limit").getAsInt() > 0 ? search.get("limit").getAsInt() : Integer.MAX_VALUE;
            String field = str(search, "lookupField");
            for (String type : types) {
                int found = 0;
                for (JsonObject record : records(u, ds, type).values()) {
                    String q = str(search, "query");
                    if (found < limit && (q == null || (field != null ? mentions(record.get(field), q) : mentions(record, q)))) {
                        addTo(r, type, record);
                        found++;
                    }
                }
            }
            return r;
        }
        if (req.is("GET", "ibx/sfdc/v3/{}/emailTemplates/{}") || req.is("GET", "ibx/sfdc/v3/{}/foldersLightning")
                || req.is("GET", "ibx/sfdc/v3/{}/emailTemplatesLightning")) {
            boolean folders = req.segs[4].equals("foldersLightning");
            String type = folders ? "Folder" : "EmailTemplate";
            String folderId = req.segs.length > 5 ? req.arg(1) : req.param("folderId");
            long limit = req.longParam("limit", Long.MAX_VALUE);
            JsonObject r = result(type);
            for (JsonObject record : records(u, ds, type).values()) {
                boolean inFolder = folderId == null || folderId.equals(str(record, folders ? "parentId" : "folderId"));
                boolean lightning = req.segs.length > 5 ? Boolean.parseBoolean(req.param("isLightning")) == "SFX".equals(str(record, "uiType"))
                        : folders || "SFX".equals(str(record, "uiType"));
                boolean owned = !Boolean.parseBoolean(req.param("ownedByMe")) || u.id.equals(str(record, "ownerId"));
                if (inFolder && lightning && owned && r.get("totalSize").getAsInt() < limit) {
                    addTo(r, type, record);
                }
            }
            return r;
        }
        if (req.is("GET", "ibx/sfdc/v3/{}/emailTemplateDetail/{}")) {
            return stored(u, ds, "EmailTemplate", req.arg(1));
        }
        if (req.is("POST", "ibx/sfdc/v3/{}/renderEmailTemplate")) {
            JsonObject options = req.obj();
            JsonObject template = stored(u, ds, "EmailTemplate", str(options, "emailTemplateId"));
            Map<String, JsonObject> merge = new LinkedHashMap<>();
            for (String id : new String[] {str(options, "targetId"), str(options, "whatId")}) {
                for (String name : u.data.keySet()) {
                    if (id != null && name.startsWith("crm:" + ds + ":") && coll(u, name).containsKey(id)) {
                        merge.put(name.substring(name.lastIndexOf(':') + 1), coll(u, name).get(id));
                    }
                }
            }
            for (String field : new String[] {"subject", "htmlBody", "plainTextBody"}) {
                if (str(template, field) != null) {
                    template.addProperty(field, render(str(template, field), merge));
                }
            }
            return template;
        }
        if (req.is("POST", "ibx/sfdc/v3/{}/eventSharingSettings")) {
            JsonObject r = new JsonObject();
            JsonObject groups = new JsonObject();
            for (JsonObject g : records(u, ds, "CollaborationGroup").values()) {
                groups.add(str(g, "id"), g);
            }
            JsonObject results = new JsonObject();
            for (JsonElement e : req.array()) {
                String eventId = str(e.getAsJsonObject(), "eventId");
                JsonObject setting = records(u, ds, "eventSharing").get(eventId);
                JsonArray shared = setting == null ? new JsonArray() : arr(setting, "shareToGroups");
                JsonObject result = new JsonObject();
                result.addProperty("eventId", eventId);
                // An event the user has not set is shared with everyone, the org's default.
                result.addProperty("currentStatus", setting == null ? "EVERYONE" : str(setting, "status"));
                JsonArray eventGroups = new JsonArray();
                for (String groupId : groups.keySet()) {
                    JsonObject g = new JsonObject();
                    g.addProperty("groupId", groupId);
                    g.addProperty("eventSharedToGroup", shared.contains(new JsonPrimitive(groupId)));
                    eventGroups.add(g);
                }
                result.add("activityGroups", eventGroups);
                // The other owners of the event (the same mail in their inboxes), as stored with the setting.
                for (String owners : new String[] {"otherOwnersShared", "otherOwnersPrivate"}) {
                    if (setting != null && setting.has(owners)) {
                        result.add(owners, setting.get(owners));
                    }
                }
                result.addProperty("httpResponseCode", 200);
                results.add(eventId, result);
            }
            // The org offers sharing when it captures activity (its permissions), to groups when it has any.
            JsonObject permissions = records(u, ds, "permissions").get("permissions");
            boolean capture = permissions != null && permissions.has("activityIQEnabled")
                    && permissions.get("activityIQEnabled").getAsBoolean();
            JsonObject options = new JsonObject();
            options.addProperty("EVERYONE", capture);
            options.addProperty("MY_GROUPS", capture && groups.size() > 0);
            options.addProperty("ONLY_ME", capture);
            r.addProperty("httpResponseCode", 200);
            r.add("eventSharingResults", results);
            r.add("activityGroups", groups);
            r.add("availableOptions", options);
            return r;
        }
        if (req.is("POST", "ibx/sfdc/v3/{}/updateEventSharingSettings")) {
            JsonObject setting = req.obj();
            setting.addProperty("id", str(setting, "eventId"));
            // An org that no longer captures activity refuses the change, with its reason.
            JsonObject permissions = records(u, ds, "permissions").get("permissions");
            if (permissions == null || !permissions.has("activityIQEnabled")
                    || !permissions.get("activityIQEnabled").getAsBoolean()) {
                JsonObject r = created("EventSharing", new ArrayList<>());
                JsonArray messages = new JsonArray();
                messages.add("Activity capture is turned off for this org");
                r.add("errorMessages", messages);
                r.addProperty("httpResponseCode", 400);
                return r;
            }
            put(u, "crm:" + ds + ":eventSharing", setting);
            List<JsonObject> done = new ArrayList<>();
            done.add(setting);
            JsonObject r = created("EventSharing", done);
            r.addProperty("httpResponseCode", 200);
            return r;
        }
        throw new Fail(404, "Unknown CRM call " + String.join("/", req.segs), true);
    }

    /** The record types of an object type; with none stored, the object's master record type alone. */
    private static List<JsonObject> recordTypes(User u, String ds, String type) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject rt : records(u, ds, "RecordType").values()) {
            if (type != null && type.equalsIgnoreCase(str(rt, "sobjectType"))
                    && (!rt.has("active") || rt.get("active").getAsBoolean())) {
                found.add(rt);
            }
        }
        if (found.isEmpty()) {
            JsonObject master = new JsonObject();
            master.addProperty("id", MASTER_RECORD_TYPE);
            master.addProperty("name", "Master");
            master.addProperty("sobjectType", type);
            master.addProperty("defaultRecordTypeMapping", true);
            found.add(master);
        }
        return found;
    }

    /** The described fields of an object type by name (collection Field, one record a field). */
    private static Map<String, JsonObject> fields(User u, String ds, String type) {
        Map<String, JsonObject> fields = new LinkedHashMap<>();
        for (JsonObject f : records(u, ds, "Field").values()) {
            if (str(f, "sobjectType") != null && str(f, "sobjectType").equalsIgnoreCase(type)) {
                fields.put(str(f, "name"), f);
            }
        }
        return fields;
    }

    /** CrmCreateDataSelectionDTO: the record types, the persons of the emails not yet in the CRM, task settings. */
    private static JsonObject createOptions(User u, String ds, String type, JsonArray emails) {
        JsonObject r = new JsonObject();
        r.addProperty("typeString", type);
        r.addProperty("httpResponseCode", 200);
        JsonArray recordTypes = new JsonArray();
        for (JsonObject rt : recordTypes(u, ds, type)) {
            JsonObject dto = rt.deepCopy();
            dto.addProperty("dataType", "RecordType");
            dto.addProperty("recordTypeId", str(rt, "id"));
            dto.addProperty("pageLayoutId", str(rt, "layoutId"));
            recordTypes.add(dto);
        }
        r.add("recordTypes", recordTypes);
        JsonObject whatId = fields(u, ds, type).get("WhatId");
        r.add("relatableTypes", whatId != null ? arr(whatId, "referencedTypes") : new JsonArray());
        JsonObject taskMetadata = records(u, ds, "taskMetadata").get("taskMetadata");
        r.add("taskMetadata", taskMetadata == null ? JsonNull.INSTANCE : taskMetadata);
        JsonArray options = new JsonArray();
        if ("Contact".equalsIgnoreCase(type) || "Lead".equalsIgnoreCase(type)) {
            JsonArray persons = new JsonArray();
            for (JsonElement email : emails) {
                boolean known = false;
                for (JsonObject record : records(u, ds, type).values()) {
                    known |= email.getAsString().equalsIgnoreCase(str(record, "email"));
                }
                if (!known) {
                    JsonObject person = new JsonObject();
                    person.addProperty("email", email.getAsString());
                    person.addProperty("dataType", type);
                    persons.add(person);
                }
            }
            if (persons.size() > 0) {
                JsonObject option = new JsonObject();
                option.add("persons", persons);
                options.add(option);
            }
        }
        r.add("createOptions", options);
        return r;
    }

    /**
     * CrmPageLayoutResultDTO: the layout of the record type (its layoutId, else the object's first
     * Layout), whose sections hold rows of field names, joined with the described fields; a field's
     * place in its row is its column. Without displayNonRequiredFields only required fields stay.
     */
    private static JsonObject pageLayout(User u, String ds, String type, String recordTypeId, boolean all) {
        JsonObject r = new JsonObject();
        r.addProperty("typeString", type);
        JsonObject recordType = null;
        for (JsonObject rt : recordTypes(u, ds, type)) {
            recordType = recordTypeId.equals(str(rt, "id")) ? rt : recordType;
        }
        JsonObject layout = recordType == null ? null : records(u, ds, "Layout").get(String.valueOf(str(recordType, "layoutId")));
        for (JsonObject l : records(u, ds, "Layout").values()) {
            if (recordType != null && layout == null && String.valueOf(str(l, "sobjectType")).equalsIgnoreCase(type)) {
                layout = l;
            }
        }
        if (layout == null) {
            r.addProperty("httpResponseCode", 404);
            r.addProperty("errorCode", "NOT_FOUND");
            r.addProperty("errorMessage", "No layout for record type " + recordTypeId + " of " + type);
            r.add("pageLayout", JsonNull.INSTANCE);
            return r;
        }
        Map<String, JsonObject> fields = fields(u, ds, type);
        JsonArray sections = new JsonArray();
        for (JsonElement s : arr(layout, "sections")) {
            JsonObject section = new JsonObject();
            section.addProperty("heading", str(s.getAsJsonObject(), "heading"));
            section.addProperty("useHeading", str(s.getAsJsonObject(), "heading") != null);
            int columns = 1;
            JsonArray rows = new JsonArray();
            for (JsonElement row : arr(s.getAsJsonObject(), "rows")) {
                JsonArray rowFields = new JsonArray();
                columns = Math.max(columns, row.getAsJsonArray().size());
                for (int column = 0; column < row.getAsJsonArray().size(); column++) {
                    JsonObject f = fields.get(row.getAsJsonArray().get(column).getAsString());
                    if (f != null && (all || f.has("required") && f.get("required").getAsBoolean())) {
                        JsonObject field = f.deepCopy();
                        field.addProperty("columnIndex", column);
                        field.add("requiredForPageLayout", f.has("required") ? f.get("required") : new JsonPrimitive(false));
                        rowFields.add(field);
                    }
                }
                JsonObject pageRow = new JsonObject();
                pageRow.add("fields", rowFields);
                rows.add(pageRow);
            }
            section.addProperty("numColumns", columns);
            section.add("rows", rows);
            sections.add(section);
        }
        JsonObject pageLayout = new JsonObject();
        pageLayout.addProperty("id", str(layout, "id"));
        pageLayout.addProperty("name", str(layout, "name"));
        pageLayout.add("sections", sections);
        r.addProperty("httpResponseCode", 200);
        r.add("pageLayout", pageLayout);
        return r;
    }

    /**
     * CrmCreateResponseDTO for a new record from its field values by field name: every field must
     * be described and every required one given, and the record type must be one of the object's.
     * The record is stored with each field under its name with a lower-case first letter (LastName
     * as lastName), as the record DTOs name them, and its name from Name, FirstName LastName or Subject.
     */
    private static JsonObject createNew(User u, String ds, String type, JsonObject option) {
        Map<String, JsonObject> fields = fields(u, ds, type);
        JsonObject values = option.has("allFieldValuesByName") && option.get("allFieldValuesByName").isJsonObject()
                ? option.getAsJsonObject("allFieldValuesByName") : new JsonObject();
        List<String> errors = new ArrayList<>();
        String recordTypeId = str(option, "recordTypeId");
        boolean knownType = false;
        for (JsonObject rt : recordTypes(u, ds, type)) {
            knownType |= str(rt, "id").equals(recordTypeId);
        }
        if (recordTypeId != null && !knownType) {
            errors.add("Record Type ID: this ID value isn't valid for the user: " + recordTypeId);
        }
        List<String> missing = new ArrayList<>();
        for (JsonObject f : fields.values()) {
            JsonElement v = values.has(str(f, "name")) ? values.getAsJsonObject(str(f, "name")).get("value") : null;
            if (f.has("required") && f.get("required").getAsBoolean() && (v == null || v.isJsonNull() || v.isJsonPrimitive() && v.getAsString().isEmpty())) {
                missing.add(str(f, "name"));
            }
        }
        if (!missing.isEmpty()) {
            errors.add("Required fields are missing: " + missing);
        }
        JsonObject record = new JsonObject();
        for (Map.Entry<String, JsonElement> e : values.entrySet()) {
            if (!fields.containsKey(e.getKey())) {
                errors.add("No such column '" + e.getKey() + "' on entity '" + type + "'");
            } else {
                record.add(Character.toLowerCase(e.getKey().charAt(0)) + e.getKey().substring(1),
                        e.getValue().getAsJsonObject().get("value"));
            }
        }
        List<JsonObject> done = new ArrayList<>();
        if (errors.isEmpty()) {
            String name = str(record, "name");
            if (name == null && str(record, "lastName") != null) {
                name = (str(record, "firstName") != null ? str(record, "firstName") + " " : "") + str(record, "lastName");
            }
            record.addProperty("name", name != null ? name : str(record, "subject"));
            record.addProperty("dataType", type);
            record.addProperty("recordTypeId", recordTypeId);
            record.addProperty("createdDate", System.currentTimeMillis());
            done.add(store(u, ds, type, record));
        }
        JsonObject r = created(type, done);
        JsonArray messages = new JsonArray();
        errors.forEach(messages::add);
        r.add("errorMessages", messages);
        if (!errors.isEmpty()) {
            r.addProperty("httpResponseCode", 400);
        }
        return r;
    }

    /** Fills {!Type.Field} merge fields from the given records by their type (the field's name in any case). */
    private static String render(String text, Map<String, JsonObject> records) {
        Matcher m = Pattern.compile("\\{!(\\w+)\\.(\\w+)\\}").matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String value = "";
            for (Map.Entry<String, JsonObject> r : records.entrySet()) {
                for (String field : r.getValue().keySet()) {
                    if (m.group(1).equalsIgnoreCase(r.getKey()) && m.group(2).equalsIgnoreCase(field)
                            && str(r.getValue(), field) != null) {
                        value = str(r.getValue(), field);
                    }
                }
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** LocaleInformationDTO from the JDK's own locale data. */
    private static JsonObject locale(String tag) {
        Locale locale = Locale.forLanguageTag(tag.replace('_', '-'));
        JsonObject r = new JsonObject();
        if (locale.getLanguage().isEmpty()) {
            r.addProperty("httpResponseCode", 404);
            r.addProperty("errorMessage", "Unknown locale " + tag);
            return r;
        }
        r.addProperty("httpResponseCode", 200);
        r.addProperty("localeName", locale.getDisplayName(Locale.US));
        r.addProperty("countryCode", locale.getCountry());
        r.addProperty("dateFormat", ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale)).toPattern());
        r.addProperty("timeFormat", ((SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.SHORT, locale)).toPattern());
        r.addProperty("dateTimeformat", ((SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale)).toPattern());
        java.text.DecimalFormat number = (java.text.DecimalFormat) java.text.NumberFormat.getNumberInstance(locale);
        r.addProperty("numberFormat", number.toLocalizedPattern());
        return r;
    }

}
