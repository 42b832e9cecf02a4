// Stand-in for the lab's SQL Server on 127.0.0.1:1433 (the TDS 7.1 that jTDS uses, over H2) and its
// web server on 127.0.0.1:1257 (stubs/Lims/).
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.file.*;
import java.sql.*;
import java.util.*;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.UTF_16LE;

public class LabServer {
    static final String DATABASE = "jdbc:h2:mem:reportsdb;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
    static final byte[] COLLATION = {9, 4, (byte) 0xD0, 0, 0x34};
    static final Map<String, String> DATE_STYLES = Map.of("106", "'dd MMM yyyy'", "103", "'dd/MM/yyyy'");
    static final Map<String, String[]> procedures = new HashMap<>();

    public static void main(String[] args) throws Exception {
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 1257), 0);
        web.createContext("/Lims/", exchange -> {
            Path file = Path.of("stubs", exchange.getRequestURI().getPath());
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        try (Connection db = DriverManager.getConnection(DATABASE)) {
            for (String file : new String[] {"src/main/sql/reportsdb.sql", "stubs/sampledata.sql"}) {
                for (String batch : Files.readString(Path.of(file)).split("(?m)^GO$")) {
                    execute(db, batch, List.of(), new Reply(), 0xFD);
                }
            }
        }
        ServerSocket server = new ServerSocket(1433, 50, InetAddress.getLoopbackAddress());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    /** Reads each request (LOGIN7, SQL batch or RPC) whole and answers it. */
    static void serve(Socket socket) {
        try (socket; Connection db = DriverManager.getConnection(DATABASE)) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[8];
            while (true) {
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                do {
                    in.readFully(header);
                    message.write(in.readNBytes(((header[2] & 0xFF) << 8 | header[3] & 0xFF) - 8));
                } while ((header[1] & 1) == 0);
                ByteBuffer request = ByteBuffer.wrap(message.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
                Reply reply = new Reply();
                int done = header[0] == 3 ? 0xFE : 0xFD;
                try {
                    if (header[0] == 0x10) { // any login is taken
                        String database = text(request.position(request.getShort(68)), 2 * request.getShort(70));
                        reply.b(0xAD).s(50).b(1).b(0x71).b(0).b(0).b(1).name("Microsoft SQL Server").b(8).b(0).s(0);
                        reply.b(0xE3).s(3 + 2 * database.length()).b(1).name(database).b(0);
                        reply.b(0xE3).s(8).b(7).b(5).bytes(COLLATION).b(0);
                    } else if (header[0] == 3) {
                        rpc(db, request, reply);
                    } else {
                        execute(db, text(request, request.remaining()), List.of(), reply, 0xFD);
                    }
                    reply.done(done, 0, 0);
                } catch (SQLException e) {
                    String error = e.getMessage();
                    // Every failure comes back with one fixed error number and severity carrying
                    // H2's message, whereas SQL Server gives each error its own number and
                    // wording.
                    reply.b(0xAA).s(12 + 2 * error.length()).s(50000).s(0).b(1).b(16).s(error.length()).text(error);
                    reply.s(0).s(0).done(done, 2, 0);
                }
                reply.send(socket.getOutputStream());
            }
        } catch (IOException | SQLException e) {
            // the client has gone
        }
    }

    /** sp_executesql with NVARCHAR values, which jTDS uses once sp_prepare has failed. */
    static void rpc(Connection db, ByteBuffer request, Reply reply) throws SQLException {
        if (request.getInt() != 0xAFFFF) {
            throw new SQLException("Only sp_executesql is supported");
        }
        request.getShort(); // option flags
        List<String> values = new ArrayList<>();
        while (request.hasRemaining()) {
            int skip = 2 * request.get() + 9; // name, status, and NVARCHAR's type, size and collation
            int length = request.position(request.position() + skip).getShort() & 0xFFFF;
            values.add(length == 0xFFFF ? null : text(request, length));
        }
        String sql = values.remove(0);
        values.remove(0); // the declarations
        execute(db, sql.replaceAll("@P\\d+", "?"), values, reply, 0xFF);
    }

    /** Runs T-SQL, with ? bound to values, on H2 once translated. */
    static void execute(Connection db, String sql, List<String> values, Reply reply, int done) throws SQLException {
        // Lines like SET NOCOUNT ON are deleted rather than applied, so row counts are still sent.
        // SQL Server would apply such options to the session.
        sql = convert(sql.replaceAll("(?im)^\\s*SET\\s+\\w+[^=\\n]*$", "").replace("@@MAX_PRECISION", "38")).trim();
        Matcher create = Pattern.compile("(?is)CREATE\\s+PROC(?:EDURE)?\\s+(\\w+)(.*?)\\bAS\\b(.*)").matcher(sql);
        Matcher exec = Pattern.compile("(?is)EXEC(?:UTE)?\\s+(\\w+)(.*)").matcher(sql);
        if (create.matches()) {
            procedures.put(create.group(1).toLowerCase(), new String[] {create.group(2), create.group(3)});
        } else if (exec.matches()) { // its parameters become H2 variables
            String[] procedure = procedures.get(exec.group(1).toLowerCase());
            String[] arguments = exec.group(2).trim().split("\\s*,\\s*");
            Matcher name = Pattern.compile("@\\w+").matcher(procedure[0]);
            for (int i = 0; name.find(); i++) {
                execute(db, "SET " + name.group() + " = ?", List.of(arguments[i].replaceAll("^'|'$", "")), new Reply(), done);
            }
            execute(db, procedure[1], List.of(), reply, done);
        } else {
            try (PreparedStatement statement = db.prepareStatement(sql)) {
                for (int i = 0; i < values.size(); i++) {
                    statement.setString(i + 1, values.get(i));
                }
                if (!statement.execute()) {
                    reply.done(done, 0x11, statement.getUpdateCount());
                    return;
                }
                ResultSet rows = statement.getResultSet();
                int columns = rows.getMetaData().getColumnCount(), count = 0;
                reply.b(0x81).s(columns);
                for (int i = 1; i <= columns; i++) {
                    // Every column is described with one fixed type and length, whatever H2's type
                    // for it is, and every value goes out as its string. SQL Server describes each
                    // column by its real type and sends values in that type's form.
                    reply.s(0).s(1).b(0xE7).s(8000).bytes(COLLATION).name(rows.getMetaData().getColumnLabel(i));
                }
                for (; rows.next(); count++) {
                    reply.b(0xD1);
                    for (int i = 1; i <= columns; i++) {
                        String value = rows.getString(i);
                        reply.s(value == null ? 0xFFFF : 2 * value.length()).text(value == null ? "" : value);
                    }
                }
                reply.done(done, 0x11, count);
            }
        }
    }

    /** CONVERT(type, expression, date style), innermost first, as PARSEDATETIME or FORMATDATETIME. */
    static String convert(String sql) {
        for (int at = sql.toLowerCase().lastIndexOf("convert("); at >= 0; at = sql.toLowerCase().lastIndexOf("convert(", at - 1)) {
            List<Integer> commas = new ArrayList<>();
            int end = at + 8;
            for (int depth = 0; depth >= 0; end++) {
                char c = sql.charAt(end);
                depth += c == '(' ? 1 : c == ')' ? -1 : 0;
                if (c == ',' && depth == 0) {
                    commas.add(end);
                }
            }
            String style = commas.size() == 2 ? DATE_STYLES.get(sql.substring(commas.get(1) + 1, end - 1).trim()) : null;
            if (style != null) {
                String expression = sql.substring(commas.get(0) + 1, commas.get(1));
                sql = sql.substring(0, at) + (sql.substring(at + 8, commas.get(0)).toLowerCase().contains("char")
                        ? "FORMATDATETIME(" + expression + "," + style + ")"
                        : "PARSEDATETIME(" + expression + "," + style + ",'en')") + sql.substring(end);
            }
        }
        return sql;
    }

    static String text(ByteBuffer buffer, int length) {
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return new String(bytes, UTF_16LE);
    }

    /** A reply's tokens, little-endian, sent as packets of type 4. */
    static class Reply extends ByteArrayOutputStream {
        Reply b(int value) {
            write(value);
            return this;
        }

        Reply s(int value) {
            return b(value).b(value >> 8);
        }

        Reply bytes(byte[] value) {
            writeBytes(value);
            return this;
        }

        Reply text(String value) {
            return bytes(value.getBytes(UTF_16LE));
        }

        Reply name(String value) {
            return b(value.length()).text(value);
        }

        Reply done(int token, int status, int rows) {
            return b(token).s(status).s(0).s(rows).s(rows >> 16);
        }

        void send(OutputStream out) throws IOException {
            for (int at = 0, length; at == 0 || at < count; at += length) {
                length = Math.min(4088, count - at);
                out.write(new byte[] {4, (byte) (at + length == count ? 1 : 0), (byte) ((length + 8) >> 8), (byte) (length + 8), 0, 0, 1, 0});
                out.write(buf, at, length);
            }
        }
    }
}
