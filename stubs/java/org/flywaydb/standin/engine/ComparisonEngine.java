/*
 * Stand-in for the external comparison engine executables (flyway-comparison-sqlserver and
 * flyway-comparison-oracle). It is not a comparison engine: it models a comparison source as a plain
 * set of objects (type, schema, name, definition) and computes its answers from its input. It follows
 * the protocol the plug-in's CompareProcessRunner speaks: argv "<engine> <verb> --log-level X
 * --i-agree-to-the-eula" (the engine name is put first by the launcher scripts), one JSON document
 * {"request":..., "workingDirectory":...} on stdin, one JSON reply on stdout, JSON log lines
 * {"type","message","progress"} on stderr, exit code 0 with any failure in the reply's "error".
 *
 * Sources:
 *  - ScriptsFolder: each *.sql file below the folder is one object; its type comes from the folder it
 *    sits in (Tables/ -> Table, Views/ -> View, Stored Procedures/ -> StoredProcedure, ...), schema
 *    and name from "<schema>.<name>.sql" (a file without a dot has no schema), definition = file text.
 *  - Snapshot: the JSON file the "snapshot" verb writes:
 *    {"database-engine":"sqlserver|oracle","schemas":[...],"objects":[{"type","schema","name","definition"}]}
 *  - Empty: no objects.  Database: no server runs here, so the reply is DatabaseConnectionFailed.
 *
 * Difference ids: "<Type>:<schema>.<name>" ("<Type>:<name>" without a schema), taken from the source
 * object when there is one, else from the target object. Excludes are matched as case-insensitive
 * whole-value regular expressions (plain names therefore match themselves); null matches anything.
 *
 * Artifact: a zip with source.snp/target.snp (sqlserver) or source.onp/target.onp (oracle), both in the
 * snapshot format above, and comparison.json holding the differences (with definitions), userData,
 * the schema mapping and the source/target folder paths.
 *
 * Uses only the JDK and Jackson.
 */
package org.flywaydb.standin.engine;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class ComparisonEngine {

    private static final ObjectMapper JSON = new ObjectMapper();

    /** A failure reported through the reply's "error" object. */
    static final class EngineError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;
        final String inner;

        EngineError(String code, String message) {
            this(code, message, null);
        }

        EngineError(String code, String message, String inner) {
            super(message);
            this.code = code;
            this.inner = inner;
        }
    }

    /** One schema object. path is the file it came from (relative to a schema-model folder), if any. */
    record Obj(String type, String schema, String name, String definition, String path) {
        String qualified() {
            return isBlank(schema) ? name : schema + "." + name;
        }

        Obj withSchema(String otherSchema) {
            return new Obj(type, otherSchema, name, definition, path);
        }

        String key(String mappedSchema) {
            return (type + "|" + (mappedSchema == null ? "" : mappedSchema) + "|" + name).toLowerCase(Locale.ROOT);
        }
    }

    /** One difference. source/target are the object on each side (null when absent). */
    record Diff(String id, String kind, String type, Obj source, Obj target) { }

    private final String engine;
    private final boolean verbose;
    private final PrintStream log;
    private Path workingDirectory;

    ComparisonEngine(String engine, boolean verbose, PrintStream log) {
        this.engine = engine;
        this.verbose = verbose;
        this.log = log;
    }

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true, StandardCharsets.UTF_8);
        PrintStream err = new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.err), true, StandardCharsets.UTF_8);
        String engine = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        String verb = args.length > 1 ? args[1] : "";
        boolean verbose = false;
        for (int i = 2; i < args.length - 1; i++) {
            if ("--log-level".equals(args[i])) {
                verbose = "Verbose".equalsIgnoreCase(args[i + 1]);
            }
        }
        String input = new String(System.in.readAllBytes(), StandardCharsets.UTF_8);
        ComparisonEngine e = new ComparisonEngine(engine, verbose, err);
        out.println(JSON.writeValueAsString(e.handle(verb, input)));
        out.flush();
        System.exit(0);
    }

    /** Runs one verb and returns the reply document. */
    ObjectNode handle(String verb, String input) {
        ObjectNode reply = JSON.createObjectNode();
        if (!"snapshot".equals(verb)) {
            reply.set("result", NullNode.getInstance());
        }
        try {
            if (!"sqlserver".equals(engine) && !"oracle".equals(engine)) {
                throw new EngineError("InvalidRequest", "Unknown engine '" + engine + "': expected sqlserver or oracle");
            }
            JsonNode document;
            try {
                document = JSON.readTree(input);
            } catch (IOException ex) {
                throw new EngineError("InvalidRequest", "The request on stdin is not JSON", ex.getMessage());
            }
            if (document == null || !document.path("request").isObject()) {
                throw new EngineError("InvalidRequest", "The request on stdin has no \"request\" object");
            }
            String wd = text(document.get("workingDirectory"));
            workingDirectory = Paths.get(wd != null ? wd : System.getProperty("user.dir")).toAbsolutePath();
            JsonNode request = document.get("request");
            progress("Running " + verb, 0);
            switch (verb) {
                case "snapshot" -> snapshot(request);
                case "compare" -> reply.set("result", compare(request));
                case "read-result" -> reply.set("result", readResult(request));
                case "read-diff-text" -> reply.set("result", readDiffText(request));
                case "apply" -> reply.set("result", apply(request));
                case "generate-scripts" -> reply.set("result", generateScripts(request));
                default -> throw new EngineError("InvalidRequest", "Unknown verb '" + verb + "'");
            }
            progress("Finished " + verb, 100);
            reply.set("error", NullNode.getInstance());
        } catch (EngineError ex) {
            verboseLog("Error: " + ex.getMessage());
            reply.set("error", error(ex.code, ex.getMessage(), ex.inner));
        } catch (RuntimeException ex) {
            verboseLog("Error: " + ex);
            reply.set("error", error("Unhandled", "The comparison engine stand-in failed: " + ex, null));
        }
        return reply;
    }

    private static ObjectNode error(String code, String message, String inner) {
        ObjectNode error = JSON.createObjectNode();
        error.put("code", code);
        error.put("message", message);
        error.putNull("stackTrace");
        if (inner != null) {
            error.set("innerError", error("Unhandled", inner, null));
        } else {
            error.putNull("innerError");
        }
        return error;
    }

    // ---------------------------------------------------------------- verbs

    private void snapshot(JsonNode request) {
        String output = text(request.get("outputPath"));
        if (output == null) {
            throw new EngineError("InvalidRequest", "snapshot: outputPath is missing");
        }
        List<Obj> objects = readSource(request.get("source"), "source");
        Path path = resolve(output);
        try {
            createParent(path);
            Files.writeString(path, JSON.writerWithDefaultPrettyPrinter().writeValueAsString(
                    snapshotDocument(objects, schemas(request.get("source")))), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new EngineError("SnapshotFailed", "Could not write snapshot " + path, ex.getMessage());
        }
        verboseLog("Snapshot of " + objects.size() + " objects written to " + path);
    }

    private ArrayNode compare(JsonNode request) {
        JsonNode sourceNode = request.get("source");
        JsonNode targetNode = request.get("target");
        List<Obj> source = exclude(readSource(sourceNode, "source"), request.get("excludes"));
        progress("Read source", 30);
        List<Obj> target = exclude(readSource(targetNode, "target"), request.get("excludes"));
        progress("Read target", 60);
        Map<String, String> mapping = mapping(request.get("schemaMapping"));
        List<Diff> diffs = diff(source, target, mapping);
        verboseLog("Found " + diffs.size() + " differences");

        String output = text(request.get("outputComparisonPath"));
        if (output == null) {
            throw new EngineError("InvalidRequest", "compare: outputComparisonPath is missing");
        }
        JsonNode userData = request.get("userData");
        if (userData == null || userData.isNull()) {
            ObjectNode empty = JSON.createObjectNode();
            empty.putNull("source");
            empty.putNull("target");
            userData = empty;
        }
        ObjectNode comparison = JSON.createObjectNode();
        comparison.put("database-engine", engine);
        comparison.put("sourcePath", folderPath(sourceNode));
        comparison.put("targetPath", folderPath(targetNode));
        ObjectNode mappingNode = comparison.putObject("schemaMapping");
        mapping.forEach(mappingNode::put);
        ArrayNode stored = comparison.putArray("differences");
        diffs.forEach(d -> stored.add(diffNode(d, true)));
        comparison.set("userData", userData);

        Path artifact = resolve(output);
        try {
            createParent(artifact);
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(artifact))) {
                putEntry(zip, "source." + snapshotExtension(), snapshotDocument(source, schemas(sourceNode)));
                putEntry(zip, "target." + snapshotExtension(), snapshotDocument(target, schemas(targetNode)));
                putEntry(zip, "comparison.json", comparison);
            }
        } catch (IOException ex) {
            throw new EngineError("ArtifactSerializeFailed", "Could not write comparison artifact " + artifact, ex.getMessage());
        }
        verboseLog("Comparison artifact written to " + artifact);

        boolean definitions = request.path("fetchDiffText").asBoolean(false);
        ArrayNode result = JSON.createArrayNode();
        diffs.forEach(d -> result.add(diffNode(d, definitions)));
        return result;
    }

    private ObjectNode readResult(JsonNode request) {
        ObjectNode comparison = readArtifact(request);
        ObjectNode result = JSON.createObjectNode();
        result.set("comparison", comparison.get("differences"));
        result.set("userData", comparison.get("userData"));
        return result;
    }

    private ArrayNode readDiffText(JsonNode request) {
        ObjectNode comparison = readArtifact(request);
        List<Diff> chosen = choose(diffs(comparison), request.get("changes"));
        ArrayNode result = JSON.createArrayNode();
        chosen.forEach(d -> result.add(diffNode(d, true)));
        return result;
    }

    private ObjectNode apply(JsonNode request) {
        ObjectNode comparison = readArtifact(request);
        JsonNode targetNode = request.get("target");
        if (!"ScriptsFolder".equals(text(targetNode == null ? null : targetNode.get("type")))) {
            throw new EngineError("ApplyToTargetFailed", "apply: the target must be a schema model folder (ScriptsFolder)");
        }
        Path folder = resolve(text(targetNode.get("path"))).normalize();
        boolean dryRun = request.path("dryRun").asBoolean(false);
        String sourcePath = text(comparison.get("sourcePath"));
        String targetPath = text(comparison.get("targetPath"));
        // The request carries no direction: applying to the folder the diff's source came from makes
        // that folder like the diff's target (the reverse direction).
        boolean reverse = sourcePath != null && Paths.get(sourcePath).equals(folder)
                && (targetPath == null || !Paths.get(targetPath).equals(folder));
        verboseLog("Applying " + (reverse ? "target to source" : "source to target") + " in " + folder);
        Map<String, String> mapping = mapping(comparison.get("schemaMapping"));
        Map<String, String> inverse = new LinkedHashMap<>();
        mapping.forEach((k, v) -> inverse.put(v, k));

        List<Obj> existing = Files.isDirectory(folder) ? readFolder(folder) : List.of();
        Set<String> changed = new LinkedHashSet<>();
        try {
            for (Diff d : choose(diffs(comparison), request.get("changes"))) {
                Obj wanted = reverse ? d.target() : d.source();
                Obj other = reverse ? d.source() : d.target();
                Obj template = wanted != null ? wanted : other;
                String schema = wanted != null
                        ? (other != null ? other.schema() : lookup(reverse ? inverse : mapping, wanted.schema()))
                        : other.schema();
                String key = template.withSchema(schema).key(schema);
                Obj onDisk = existing.stream().filter(o -> o.key(o.schema()).equals(key)).findFirst().orElse(null);
                String relative = onDisk != null ? onDisk.path() : folderFor(template.type()) + "/" + fileName(schema, template.name());
                Path file = folder.resolve(relative);
                if (wanted == null) {
                    if (onDisk != null) {
                        changed.add(relative);
                        if (!dryRun) {
                            Files.deleteIfExists(file);
                            for (Path dir = file.getParent(); !dir.equals(folder) && isEmptyDirectory(dir); dir = dir.getParent()) {
                                Files.delete(dir);
                            }
                        }
                    }
                } else {
                    changed.add(relative);
                    if (!dryRun) {
                        createParent(file);
                        Files.writeString(file, wanted.definition() == null ? "" : wanted.definition(), StandardCharsets.UTF_8);
                    }
                }
            }
            if (!dryRun) {
                Files.createDirectories(folder);
                Path marker = folder.resolve(markerFile());
                if (!Files.exists(marker)) {
                    Files.writeString(marker, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                            + "<DatabaseInformation>\n  <Engine>" + engine + "</Engine>\n</DatabaseInformation>\n",
                            StandardCharsets.UTF_8);
                }
            }
        } catch (IOException ex) {
            throw new EngineError("ApplyToTargetFailed", "Could not update schema model " + folder, ex.getMessage());
        }
        verboseLog((dryRun ? "Would change " : "Changed ") + changed.size() + " files in " + folder);
        ObjectNode result = JSON.createObjectNode();
        result.putArray("messages");
        result.putArray("warnings");
        result.putArray("includedDependencies");
        ArrayNode files = result.putArray("filesChanged");
        changed.forEach(files::add);
        return result;
    }

    private ObjectNode generateScripts(JsonNode request) {
        ObjectNode comparison = readArtifact(request);
        List<Diff> all = diffs(comparison);
        String scriptPath = text(request.get("destinationScriptPath"));
        String undoPath = text(request.get("destinationUndoScriptPath"));
        Charset encoding = charset(text(request.path("settings").get("encoding")));
        ObjectNode result = JSON.createObjectNode();

        ObjectNode deployment = null;
        ObjectNode undo = null;
        if (scriptPath != null) {
            List<Diff> chosen = choose(all, request.get("changes"));
            writeScript(resolve(scriptPath), script(chosen, false), encoding, "GenerateDeploymentScriptFailed");
            deployment = summary(warnings(chosen, false));
        }
        if (undoPath != null) {
            List<Diff> chosen = choose(all, request.get("changes"));
            writeScript(resolve(undoPath), script(chosen, true), encoding, "GenerateUndoScriptFailed");
            undo = summary(warnings(chosen, true));
            if (deployment == null) {
                // The plug-in reads deploymentDetailsSummary for both directions.
                deployment = undo.deepCopy();
            }
        }
        if (deployment == null) {
            deployment = summary(List.of());
        }
        result.set("deploymentDetailsSummary", deployment);
        result.set("undoDetailsSummary", undo == null ? NullNode.getInstance() : undo);

        JsonNode detailsRequested = request.get("objectDetailsChanges");
        if (detailsRequested != null && detailsRequested.isArray() && detailsRequested.size() > 0) {
            List<Diff> chosen = choose(all, detailsRequested);
            ObjectNode details = summary(warnings(chosen, false));
            ArrayNode selected = details.putArray("selectedObjectDetails");
            for (Diff d : chosen) {
                Obj shown = d.source() != null ? d.source() : d.target();
                ObjectNode item = selected.addObject();
                item.put("id", d.id());
                item.put("fullyQualifiedName", shown.qualified());
                item.put("differenceType", d.kind());
                item.put("sql", shown.definition());
            }
            result.set("objectDetailsSummary", details);
        } else {
            result.putNull("objectDetailsSummary");
        }
        return result;
    }

    // ---------------------------------------------------------------- sources

    private List<Obj> readSource(JsonNode source, String side) {
        if (source == null || source.isNull()) {
            throw new EngineError("InvalidRequest", "The request has no " + side);
        }
        String type = text(source.get("type"));
        List<Obj> objects;
        if ("Empty".equals(type)) {
            objects = List.of();
        } else if ("Database".equals(type)) {
            String url = text(source.get("jdbcUrl"));
            String shown = url == null ? "(no URL)" : url.replaceAll("(?i)(password=)[^;&]*", "$1***");
            throw new EngineError("DatabaseConnectionFailed", "Could not connect to " + shown,
                    "no " + ("oracle".equals(engine) ? "Oracle" : "SQL Server")
                            + " server can be reached by the comparison engine stand-in");
        } else if ("ScriptsFolder".equals(type)) {
            String path = text(source.get("path"));
            if (path == null) {
                throw new EngineError("InvalidRequest", "The " + side + " schema model has no path");
            }
            Path folder = resolve(path);
            objects = Files.isDirectory(folder) ? readFolder(folder) : List.of();
            verboseLog("Read " + objects.size() + " objects from schema model " + folder);
        } else if ("Snapshot".equals(type)) {
            objects = readSnapshot(resolve(text(source.get("path"))));
        } else {
            throw new EngineError("InvalidRequest", "Unknown " + side + " type: " + type);
        }
        List<String> schemas = schemas(source);
        if (schemas.isEmpty()) {
            return objects;
        }
        return objects.stream()
                .filter(o -> isBlank(o.schema()) || schemas.stream().anyMatch(s -> s.equalsIgnoreCase(o.schema())))
                .toList();
    }

    private List<Obj> readFolder(Path folder) {
        try (Stream<Path> files = Files.walk(folder)) {
            return files.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".sql"))
                    .sorted()
                    .map(p -> readFile(folder, p))
                    .toList();
        } catch (IOException | java.io.UncheckedIOException ex) {
            throw new EngineError("ComparisonFailed", "Could not read schema model " + folder, ex.getMessage());
        }
    }

    private Obj readFile(Path folder, Path file) {
        String relative = folder.relativize(file).toString().replace('\\', '/');
        String base = file.getFileName().toString();
        base = base.substring(0, base.length() - 4);
        int dot = base.indexOf('.');
        String schema = dot > 0 ? base.substring(0, dot) : null;
        String name = dot > 0 ? base.substring(dot + 1) : base;
        Path parent = file.getParent();
        // The object type comes only from the name of the folder that holds the file, and the
        // schema and name come only from the file name, so a file directly in the model folder
        // becomes a Script. The real engines parse each file's SQL to find the objects it defines,
        // and a single file can hold several objects.
        String type = parent == null || parent.equals(folder) ? "Script" : typeForFolder(parent.getFileName().toString());
        try {
            return new Obj(type, schema, name, new String(Files.readAllBytes(file), StandardCharsets.UTF_8), relative);
        } catch (IOException ex) {
            throw new java.io.UncheckedIOException(ex);
        }
    }

    private List<Obj> readSnapshot(Path path) {
        if (!Files.isRegularFile(path)) {
            throw new EngineError("InvalidRequest", "Snapshot not found: " + path);
        }
        JsonNode document;
        try {
            document = JSON.readTree(Files.readString(path, StandardCharsets.UTF_8));
        } catch (IOException ex) {
            throw new EngineError("InvalidRequest", "Snapshot is not readable: " + path, ex.getMessage());
        }
        String owner = text(document.get("database-engine"));
        if (!engine.equalsIgnoreCase(owner)) {
            throw new EngineError("InvalidRequest", "Snapshot " + path + " was made by the " + owner + " engine, not " + engine);
        }
        return objects(document.get("objects"));
    }

    /**
     * Snapshots here are indented JSON holding the objects that were read. The real engines'
     * snapshot files use their own format, so only this stub can read these snapshots back, and it
     * cannot read theirs.
     */
    private ObjectNode snapshotDocument(List<Obj> objects, List<String> schemas) {
        ObjectNode document = JSON.createObjectNode();
        document.put("database-engine", engine);
        ArrayNode schemaNode = document.putArray("schemas");
        schemas.forEach(schemaNode::add);
        ArrayNode list = document.putArray("objects");
        for (Obj o : objects) {
            list.add(objectNode(o));
        }
        return document;
    }

    private static ObjectNode objectNode(Obj o) {
        ObjectNode node = JSON.createObjectNode();
        node.put("type", o.type());
        node.put("schema", o.schema());
        node.put("name", o.name());
        node.put("definition", o.definition());
        return node;
    }

    private static List<Obj> objects(JsonNode list) {
        List<Obj> objects = new ArrayList<>();
        if (list != null) {
            for (JsonNode n : list) {
                objects.add(new Obj(text(n.get("type")), text(n.get("schema")), text(n.get("name")), text(n.get("definition")), null));
            }
        }
        return objects;
    }

    private List<Obj> exclude(List<Obj> objects, JsonNode excludes) {
        if (excludes == null || !excludes.isArray() || excludes.isEmpty()) {
            return objects;
        }
        return objects.stream().filter(o -> {
            for (JsonNode x : excludes) {
                if (matches(text(x.get("objectTypePattern")), o.type())
                        && matches(text(x.get("schemaPattern")), o.schema())
                        && matches(text(x.get("namePattern")), o.name())) {
                    verboseLog("Excluded " + o.type() + " " + o.qualified());
                    return false;
                }
            }
            return true;
        }).toList();
    }

    private static boolean matches(String pattern, String value) {
        if (pattern == null) {
            return true;
        }
        if (value == null) {
            return false;
        }
        return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(value).matches();
    }

    // ---------------------------------------------------------------- differences

    private static List<Diff> diff(List<Obj> source, List<Obj> target, Map<String, String> mapping) {
        Map<String, Obj> targetByKey = new LinkedHashMap<>();
        target.forEach(o -> targetByKey.putIfAbsent(o.key(o.schema()), o));
        List<Diff> diffs = new ArrayList<>();
        Set<String> matched = new LinkedHashSet<>();
        for (Obj s : source) {
            String key = s.key(lookup(mapping, s.schema()));
            Obj t = targetByKey.get(key);
            if (t == null) {
                diffs.add(new Diff(id(s), "OnlyInSource", s.type(), s, null));
            } else {
                matched.add(key);
                if (!normalise(s.definition()).equals(normalise(t.definition()))) {
                    diffs.add(new Diff(id(s), "Different", s.type(), s, t));
                }
            }
        }
        targetByKey.forEach((key, t) -> {
            if (!matched.contains(key)) {
                diffs.add(new Diff(id(t), "OnlyInTarget", t.type(), null, t));
            }
        });
        diffs.sort(Comparator.comparing(Diff::id, String.CASE_INSENSITIVE_ORDER));
        return diffs;
    }

    private static String id(Obj o) {
        return o.type() + ":" + o.qualified();
    }

    /**
     * Only line endings and leading or trailing whitespace are ignored here, so any other text
     * change, even in inner spacing, makes the object Different. The real engines compare parsed
     * objects instead of raw text.
     */
    private static String normalise(String definition) {
        return definition == null ? "" : definition.replace("\r\n", "\n").strip();
    }

    private static ObjectNode diffNode(Diff d, boolean definitions) {
        ObjectNode node = JSON.createObjectNode();
        node.put("id", d.id());
        node.set("objectInSource", sideNode(d.source(), definitions));
        node.set("objectInTarget", sideNode(d.target(), definitions));
        node.put("differenceType", d.kind());
        node.put("objectType", d.type());
        return node;
    }

    private static JsonNode sideNode(Obj o, boolean definitions) {
        if (o == null) {
            return NullNode.getInstance();
        }
        ObjectNode node = JSON.createObjectNode();
        node.put("name", o.name());
        node.put("schema", o.schema());
        node.put("definition", definitions ? o.definition() : null);
        return node;
    }

    private static List<Diff> diffs(ObjectNode comparison) {
        List<Diff> diffs = new ArrayList<>();
        for (JsonNode n : comparison.path("differences")) {
            String type = text(n.get("objectType"));
            diffs.add(new Diff(text(n.get("id")), text(n.get("differenceType")), type,
                    side(n.get("objectInSource"), type), side(n.get("objectInTarget"), type)));
        }
        return diffs;
    }

    private static Obj side(JsonNode n, String type) {
        if (n == null || n.isNull()) {
            return null;
        }
        return new Obj(type, text(n.get("schema")), text(n.get("name")), text(n.get("definition")), null);
    }

    /** The chosen differences in artifact order: all when changes is null, else those whose id is listed. */
    private List<Diff> choose(List<Diff> all, JsonNode changes) {
        if (changes == null || changes.isNull()) {
            return all;
        }
        Set<String> ids = new LinkedHashSet<>();
        changes.forEach(c -> ids.add(c.asText()));
        List<Diff> chosen = all.stream().filter(d -> ids.contains(d.id())).toList();
        ids.removeAll(chosen.stream().map(Diff::id).collect(Collectors.toSet()));
        ids.forEach(unknown -> verboseLog("No difference with id " + unknown + " in the artifact"));
        return chosen;
    }

    // ---------------------------------------------------------------- artifact

    private ObjectNode readArtifact(JsonNode request) {
        String artifactText = text(request.get("artifact"));
        if (artifactText == null) {
            throw new EngineError("InvalidRequest", "The request names no artifact");
        }
        Path artifact = resolve(artifactText);
        if (!Files.isRegularFile(artifact)) {
            throw new EngineError("ArtifactNotFound", "Comparison artifact not found: " + artifact);
        }
        try (ZipFile zip = new ZipFile(artifact.toFile())) {
            ZipEntry entry = zip.getEntry("comparison.json");
            if (entry == null || zip.getEntry("source." + snapshotExtension()) == null) {
                throw new EngineError("ArtifactDeserializeFailed", "Not a " + engine + " comparison artifact: " + artifact);
            }
            try (InputStream in = zip.getInputStream(entry)) {
                JsonNode node = JSON.readTree(in);
                if (!(node instanceof ObjectNode comparison)) {
                    throw new EngineError("ArtifactDeserializeFailed", "Comparison artifact is damaged: " + artifact);
                }
                return comparison;
            }
        } catch (IOException ex) {
            throw new EngineError("ArtifactDeserializeFailed", "Could not read comparison artifact " + artifact, ex.getMessage());
        }
    }

    private static void putEntry(ZipOutputStream zip, String name, JsonNode content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(JSON.writerWithDefaultPrettyPrinter().writeValueAsBytes(content));
        zip.closeEntry();
    }

    private String snapshotExtension() {
        return "oracle".equals(engine) ? "onp" : "snp";
    }

    private String markerFile() {
        return "oracle".equals(engine) ? "DatabaseInformation.xml" : "RedGateDatabaseInfo.xml";
    }

    private String folderPath(JsonNode source) {
        if (source != null && "ScriptsFolder".equals(text(source.get("type"))) && text(source.get("path")) != null) {
            return resolve(text(source.get("path"))).normalize().toString();
        }
        return null;
    }

    // ---------------------------------------------------------------- scripts

    /**
     * The script that makes the target like the source (undo = false) or the source like the target
     * (undo = true): drops first, in reverse creation order, then the wanted definitions.
     */
    private String script(List<Diff> chosen, boolean undo) {
        List<Obj> drops = new ArrayList<>();
        List<Obj> creates = new ArrayList<>();
        for (Diff d : chosen) {
            Obj wanted = undo ? d.target() : d.source();
            Obj other = undo ? d.source() : d.target();
            if (wanted == null) {
                drops.add(other);
            } else {
                // A Different object is scripted as its whole stored definition again, not as the
                // alter statements that the real engines generate for a changed object.
                creates.add(wanted);
            }
        }
        // Drops and creates are ordered only by the fixed type rank below. The real engines order
        // statements by the dependencies between objects, which this stub never reads.
        Comparator<Obj> order = Comparator.comparingInt((Obj o) -> rank(o.type()));
        drops.sort(order.reversed());
        creates.sort(order);
        StringBuilder sql = new StringBuilder();
        for (Obj o : drops) {
            sql.append(dropStatement(o)).append('\n');
        }
        for (Obj o : creates) {
            String definition = o.definition() == null ? "" : o.definition().strip();
            if (sql.length() > 0) {
                sql.append('\n');
            }
            sql.append(definition).append('\n');
        }
        return sql.toString();
    }

    /** Definitions holding a statement that cannot run inside a transaction (warned as TransactionIncompatible). */
    private static final Pattern NO_TRANSACTION = Pattern.compile(
            "\\bCONCURRENTLY\\b|\\b(CREATE|DROP)\\s+DATABASE\\b|\\bVACUUM\\b|\\bFULLTEXT\\s+(INDEX|CATALOG)\\b",
            Pattern.CASE_INSENSITIVE);

    /**
     * Only two kinds of warning are produced here: one from a text pattern on the wanted
     * definition and one for a dropped table. The real engines derive many more kinds of warning
     * from their object model.
     */
    private List<ObjectNode> warnings(List<Diff> chosen, boolean undo) {
        List<ObjectNode> warnings = new ArrayList<>();
        for (Diff d : chosen) {
            Obj wanted = undo ? d.target() : d.source();
            Obj other = undo ? d.source() : d.target();
            if (wanted != null && wanted.definition() != null && NO_TRANSACTION.matcher(wanted.definition()).find()) {
                ObjectNode w = JSON.createObjectNode();
                w.put("type", "TransactionIncompatible");
                w.put("severity", "Information");
                w.put("detail", quoted(wanted) + " cannot be deployed inside a transaction.");
                ObjectNode affected = w.putArray("affectedObjects").addObject();
                affected.put("id", d.id());
                affected.put("objectType", d.type());
                warnings.add(w);
            }
            if (wanted == null && other != null && "Table".equalsIgnoreCase(d.type())) {
                ObjectNode w = JSON.createObjectNode();
                w.put("type", "Warning");
                w.put("severity", "High");
                w.put("detail", "The table " + quoted(other) + " is being dropped. Data in it will be lost.");
                ObjectNode affected = w.putArray("affectedObjects").addObject();
                affected.put("id", d.id());
                affected.put("objectType", d.type());
                warnings.add(w);
            }
        }
        return warnings;
    }

    private static ObjectNode summary(List<ObjectNode> warnings) {
        ObjectNode summary = JSON.createObjectNode();
        summary.putArray("messages");
        ArrayNode list = summary.putArray("warnings");
        warnings.forEach(list::add);
        // messages and includedDependencies always stay empty here, whereas the real engines list
        // the dependent objects they add to a deployment.
        summary.putArray("includedDependencies");
        return summary;
    }

    private void writeScript(Path path, String sql, Charset encoding, String code) {
        try {
            createParent(path);
            Files.writeString(path, sql, encoding);
        } catch (IOException ex) {
            throw new EngineError(code, "Could not write script " + path, ex.getMessage());
        }
        verboseLog("Script written to " + path);
    }

    private String dropStatement(Obj o) {
        String keyword = switch (o.type()) {
            case "StoredProcedure" -> "PROCEDURE";
            case "UserDefinedType" -> "TYPE";
            case "DdlTrigger" -> "TRIGGER";
            default -> words(o.type()).toUpperCase(Locale.ROOT);
        };
        return "oracle".equals(engine)
                ? "DROP " + keyword + " " + quoted(o) + ";"
                : "DROP " + keyword + " " + quoted(o) + ";\nGO";
    }

    private String quoted(Obj o) {
        String open = "oracle".equals(engine) ? "\"" : "[";
        String close = "oracle".equals(engine) ? "\"" : "]";
        return (isBlank(o.schema()) ? "" : open + o.schema() + close + ".") + open + o.name() + close;
    }

    private static int rank(String type) {
        List<String> order = List.of("Schema", "User", "Role", "UserDefinedType", "Type", "Sequence", "Table",
                "Index", "Function", "View", "MaterializedView", "StoredProcedure", "Procedure", "Package",
                "PackageBody", "Trigger", "Synonym");
        int i = order.indexOf(type);
        return i < 0 ? order.size() : i;
    }

    // ---------------------------------------------------------------- folders and types

    private Map<String, String> typeFolders() {
        Map<String, String> folders = new LinkedHashMap<>();
        folders.put("Table", "Tables");
        folders.put("View", "Views");
        folders.put("Function", "Functions");
        folders.put("Sequence", "Sequences");
        folders.put("Synonym", "Synonyms");
        folders.put("Index", "Indexes");
        if ("oracle".equals(engine)) {
            folders.put("Procedure", "Procedures");
            folders.put("Package", "Packages");
            folders.put("PackageBody", "Package Bodies");
            folders.put("Trigger", "Triggers");
            folders.put("Type", "Types");
            folders.put("MaterializedView", "Materialized Views");
        } else {
            folders.put("StoredProcedure", "Stored Procedures");
            folders.put("UserDefinedType", "Types");
            folders.put("Schema", "Security/Schemas");
            folders.put("Role", "Security/Roles");
            folders.put("User", "Security/Users");
            folders.put("DdlTrigger", "Database Triggers");
        }
        return folders;
    }

    private String typeForFolder(String folder) {
        for (Map.Entry<String, String> e : typeFolders().entrySet()) {
            String last = e.getValue().substring(e.getValue().lastIndexOf('/') + 1);
            if (last.equalsIgnoreCase(folder)) {
                return e.getKey();
            }
        }
        // Otherwise: "Partition Functions" -> "PartitionFunction" (folderFor gives the folder back).
        return folder.replace(" ", "").replaceAll("s$", "");
    }

    private String folderFor(String type) {
        String known = typeFolders().get(type);
        if (known != null) {
            return known;
        }
        return words(type) + "s";
    }

    /** "PartitionFunction" -> "Partition Function". */
    private static String words(String camel) {
        return camel.replaceAll("(?<=[a-z0-9])(?=[A-Z])", " ");
    }

    private static String fileName(String schema, String name) {
        String safe = name.replace('/', '_').replace('\\', '_');
        return (isBlank(schema) ? "" : schema.replace('/', '_').replace('\\', '_') + ".") + safe + ".sql";
    }

    // ---------------------------------------------------------------- helpers

    private Path resolve(String path) {
        if (path == null) {
            throw new EngineError("InvalidRequest", "A path in the request is missing");
        }
        return workingDirectory.resolve(path).toAbsolutePath();
    }

    private static boolean isEmptyDirectory(Path dir) throws IOException {
        try (Stream<Path> entries = Files.list(dir)) {
            return entries.findAny().isEmpty();
        }
    }

    private static void createParent(Path path) throws IOException {
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
    }

    private static List<String> schemas(JsonNode source) {
        List<String> schemas = new ArrayList<>();
        if (source != null && source.get("schemas") != null) {
            source.get("schemas").forEach(s -> schemas.add(s.asText()));
        }
        return schemas;
    }

    private static Map<String, String> mapping(JsonNode node) {
        Map<String, String> mapping = new LinkedHashMap<>();
        if (node != null && node.isObject()) {
            node.properties().forEach(e -> mapping.put(e.getKey(), e.getValue().asText()));
        }
        return mapping;
    }

    /** The schema a schema maps to (case-insensitive key), or the schema itself. */
    private static String lookup(Map<String, String> mapping, String schema) {
        if (schema == null) {
            return null;
        }
        return mapping.entrySet().stream()
                .filter(e -> e.getKey().equalsIgnoreCase(schema))
                .map(Map.Entry::getValue)
                .findFirst().orElse(schema);
    }

    private static Charset charset(String name) {
        return name == null ? StandardCharsets.UTF_8 : Charset.forName(name);
    }

    private static String text(JsonNode node) {
        return node == null || node.isNull() ? null : node.asText();
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    private void verboseLog(String message) {
        if (verbose) {
            logLine("Verbose", message, null);
        }
    }

    private void progress(String message, int percent) {
        logLine("Progress", message, percent);
    }

    private void logLine(String type, String message, Integer progress) {
        ObjectNode line = JSON.createObjectNode();
        line.put("type", type);
        line.put("message", message);
        if (progress == null) {
            line.putNull("progress");
        } else {
            line.put("progress", progress);
        }
        log.println(line);
        log.flush();
    }
}
