// Stand-in for the PapTap backend, which cannot be had: its database, kept in memory and seeded from stubs/data.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Tables of JSON rows. Every top-level array of every stubs/data/*.json file is a table of that name;
 * what the app posts is added to the tables, and the handlers answer from them.
 */
public class Store {
	private final Path dataDir;
	private final Map<String, List<JsonObject>> tables = new HashMap<>();
	private final List<String> sent = new ArrayList<>();

	public Store(Path dataDir) {
		this.dataDir = dataDir;
		reset();
	}

	/** Back to the seed data; forgets what was posted and sent. */
	public synchronized void reset() {
		tables.clear();
		sent.clear();
		try (DirectoryStream<Path> files = Files.newDirectoryStream(dataDir, "*.json")) {
			for (Path file : files) {
				try (Reader reader = Files.newBufferedReader(file)) {
					for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet())
						for (JsonElement row : entry.getValue().getAsJsonArray())
							table(entry.getKey()).add(row.getAsJsonObject());
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public synchronized List<JsonObject> table(String name) {
		return tables.computeIfAbsent(name, k -> new ArrayList<>());
	}

	/** The rows of the table whose field has the value. */
	public synchronized List<JsonObject> where(String table, String field, String value) {
		return table(table).stream().filter(row -> value.equals(Api.str(row, field))).collect(Collectors.toList());
	}

	public synchronized JsonObject find(String table, String field, String value) {
		List<JsonObject> rows = where(table, field, value);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** Records a message the backend sends out (an SMS, a mail): "to: text". */
	public synchronized void send(String to, String text) {
		sent.add(to + ": " + text);
	}

	/** What was sent since the last reset, oldest first. */
	public synchronized List<String> sent() {
		return new ArrayList<>(sent);
	}
}
