/*
 * Holds one JDBC connection to a PostgreSQL server, reached directly or through a JSch SSH local
 * port forward, and runs the app's queries and row edits over it. A static instance is shared
 * through setInstance and getInstance, and mysql_open must connect before the other operations
 * work; each of those otherwise appends a message to the caller's error buffer and returns.
 * Insert, delete and update build parameterized SQL from parallel column, value and kind lists,
 * bind values through setParameter by each parameter's reported JDBC type, and then store the
 * executed SQL, timings and an explain plan in fields. The statement being run is kept in a field
 * so that mysql_cancel, called from another thread, can cancel it.
 */
package com.melrobex.postgresqlviewer;

import android.app.Activity;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.util.TablesNamesFinder;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class MySQL {
	/**
	 * Shared instance read through getInstance; it stays null until setInstance is called.
	 */
	static MySQL mysql = null;

	/**
	 * The constructor always overwrites port, database, user and password, so of these defaults
	 * only host survives, and only when the constructor receives a null host.
	 */
	String host = "192.168.1.180";
	int port = 5432;
	String database = "mysql";
	String user = "mysql";
	String password = "mysql";
	/**
	 * ssh, private_key and ssl act as flags: mysql_open enables each feature only when its value
	 * is exactly 1.
	 */
	int ssh = 0;
	Connection connection = null;
	Session session = null;
	/**
	 * Local end of the SSH tunnel; when ssh is 1 the JDBC URL points at localhost on this port
	 * instead of host and port.
	 */
	int lport = 20300;
	int private_key = 0;
	int ssl = 0;
	int compression = 0;
	String ssh_host, ssh_user, ssh_password;
	String key_uri;
	String key_passphrase;
	int ssh_port;
	String alias;
	/**
	 * connect_timeout goes to the driver as its connectTimeout property; query_timeout is applied
	 * to every statement through setQueryTimeout, which JDBC counts in seconds.
	 */
	int connect_timeout, query_timeout;

	/**
	 * Only host and ssh_host are trimmed, and only when they are non-null; every other argument is
	 * stored exactly as given.
	 */
	public MySQL(String host, int port, String database, String user, String password,
				 int ssh, String ssh_host, int ssh_port, String ssh_user, String ssh_password,
				 int lport, int private_key, String key_uri, String key_passphrase, String alias,
				 int connect_timeout, int query_timeout, int ssl, int compression) {
		super();
		if (host != null)
			this.host = host.trim();
		this.port = port;
		this.database = database;
		this.user = user;
		this.password = password;
		this.ssh = ssh;
		if (ssh_host != null)
			this.ssh_host = ssh_host.trim();
		this.ssh_port = ssh_port;
		this.ssh_user = ssh_user;
		this.ssh_password = ssh_password;
		this.lport = lport;
		this.private_key = private_key;
		this.key_uri = key_uri;
		this.key_passphrase = key_passphrase;
		this.alias = alias;
		this.connect_timeout = connect_timeout;
		this.query_timeout = query_timeout;
		this.ssl = ssl;
		this.compression = compression;
	}

	public static void setInstance(MySQL m) {
		mysql = m;
	}

	public static MySQL getInstance() {
		return mysql;
	}

	/**
	 * Gives an unconnected instance: the null host keeps the field's default host, user and
	 * password become null, and the connect and query timeouts are 10 and 60.
	 */
	public static MySQL getNullInstance() {
        return new MySQL(null, 0, null, null, null,
                        0, null, 0, null, null,
                        0, 0, null, null, null,
                        10, 60, 0, 0);
    }

	/**
	 * Builds the driver properties, opens the SSH tunnel first when ssh is 1, then connects. Any
	 * failure, including OutOfMemoryError and NoClassDefFoundError, is caught and its message
	 * appended to error_buffer; a failure with no message appends the text null.
	 */
	public void mysql_open(StringBuffer error_buffer, boolean symbol) {
		try {
			Properties props = new Properties();
			props.setProperty("user", user);
			props.setProperty("password", password);
			props.setProperty("connectTimeout", String.valueOf(connect_timeout));
			props.setProperty("tcpKeepAlive", "true");
			if (ssl == 1) {
				props.setProperty("ssl", "true");
				props.setProperty("sslfactory", "org.postgresql.ssl.NonValidatingFactory");
			}

			if (ssh == 1) {
				// This local JSch variable hides the int field ssh inside the block.
				JSch ssh = new JSch();
				session = ssh.getSession(ssh_user, ssh_host, ssh_port);
				// The text in key_uri is handed to addIdentity as the private key bytes
				// themselves, so it must hold the key contents. key_passphrase must be non-null
				// here, because getBytes is called on it.
				if (private_key == 1)
					ssh.addIdentity("", key_uri.getBytes(), null, key_passphrase.getBytes());
				else
					session.setPassword(ssh_password);

				Properties config = new Properties();
				config.put("StrictHostKeyChecking", "no");
				config.put("PreferredAuthentications", "publickey,keyboard-interactive,password");
				// ssh-rsa and ssh-dss are appended to JSch's current algorithm lists, so servers
				// offering only those older algorithms can still be used.
				config.put("server_host_key", session.getConfig("server_host_key") + ",ssh-rsa,ssh-dss");
				config.put("PubkeyAcceptedAlgorithms", session.getConfig("PubkeyAcceptedAlgorithms") + ",ssh-rsa,ssh-dss");
				session.setConfig(config);
				// A fixed 10000 ms SSH socket timeout that does not depend on connect_timeout.
				session.setTimeout(10000);
				session.connect();

				// the database is reached through the local end of the tunnel
				session.setPortForwardingL(lport, host, port);
				// setPortForwardingL throws when lport cannot be bound locally; that failure
				// reaches the catch below like any other, and session stays set so that
				// mysql_close can still disconnect it.
				connection = DriverManager.getConnection("jdbc:postgresql://" + "localhost" + ":" + lport + "/" + database, props);
			} else {
				connection = DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port + "/" + database, props);
			}

			// Reached only after a successful connect, because any exception above jumps past it.
			if (symbol)
				mysql_symbol();
		} catch (Exception | OutOfMemoryError | NoClassDefFoundError e) {
			error_buffer.append(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * The JDBC connection is closed before the session, so its shutdown still travels over an open
	 * tunnel. Both fields are set to null, which makes a repeated call do nothing. An exception
	 * from session.disconnect is not caught here.
	 */
	public void mysql_close() {
		try {
			if (connection != null) {
				connection.close();
				connection = null;
			}
		} catch (Exception | OutOfMemoryError e) {
			e.printStackTrace();
		}

		if (session != null) {
			session.disconnect();
			session = null;
		}
	}

	/**
	 * The field autocommit changes only after the driver accepts the new mode. mysql_plan and
	 * mysql_ping read that field.
	 */
	public void mysql_autocommit(boolean auto, StringBuffer error_buffer) {
		try {
			if (connection == null) {
                error_buffer.append("No operations allowed after connection closed.");
                return;
            }

            connection.setAutoCommit(auto);
            autocommit = auto;
		} catch (Exception | OutOfMemoryError e) {
			error_buffer.append(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Commits the open transaction. A missing connection or a driver error becomes a message in
	 * error_buffer.
	 */
	public void mysql_commit(StringBuffer error_buffer) {
		try {
			if (connection == null) {
                error_buffer.append("No operations allowed after connection closed.");
                return;
            }

            connection.commit();
		} catch (Exception | OutOfMemoryError e) {
			error_buffer.append(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Rolls back the open transaction, with the same error handling as mysql_commit.
	 */
	public void mysql_rollback(StringBuffer error_buffer) {
		try {
			if (connection == null) {
                error_buffer.append("No operations allowed after connection closed.");
                return;
            }
            connection.rollback();
		} catch (Exception | OutOfMemoryError e) {
			error_buffer.append(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Adds the "\x" prefix to commons-codec's lowercase hex, so the bytes 0x01 and 0xAB become
	 * "\x01ab", the form setParameter accepts back.
	 */
	String byteArrayToHex(byte[] a) {
		return "\\x" + new String(Hex.encodeHex(a));
	}

	/**
	 * Expects bare hex without a prefix: "01ab" gives the bytes 0x01 and 0xAB, while odd-length or
	 * non-hex input throws DecoderException.
	 */
	byte[] hexToByteArray(String str) throws DecoderException {
		return Hex.decodeHex(str.toCharArray());
	}

	/**
	 * Asks the driver for the type of the 1-based parameter column and converts the string to
	 * match. Parse errors such as NumberFormatException or IllegalArgumentException propagate, and
	 * the edit methods report them to the user.
	 */
	void setParameter(PreparedStatement stmt, String value, int column) throws Exception {
		ParameterMetaData pmeta = stmt.getParameterMetaData();
		switch (pmeta.getParameterType(column)) {
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.LONGNVARCHAR:
			case Types.OTHER:
			case Types.SQLXML:
				stmt.setString(column, value);
				break;
			case Types.INTEGER:
			case Types.SMALLINT:
				// Only plain integers parse: "12" binds 12, but "12.0" or "99999999999" throw
				// NumberFormatException.
				stmt.setInt(column, Integer.parseInt(value));
				break;
			case Types.TINYINT:
				stmt.setInt(column, Integer.parseInt(value));
				break;
			case Types.BIGINT:
				stmt.setLong(column, Long.parseLong(value));
				break;
			case Types.DECIMAL:
			case Types.NUMERIC:
				// BigDecimal keeps the exact digits and scale, so "1.10" binds with scale 2 and no
				// binary rounding.
				stmt.setBigDecimal(column, new BigDecimal(value));
				break;
			case Types.DOUBLE:
			case Types.FLOAT:
				stmt.setDouble(column, Double.parseDouble(value));
				break;
			case Types.REAL:
				stmt.setFloat(column, Float.parseFloat(value));
				break;
			case Types.BIT:
			case Types.BOOLEAN:
				// PostgreSQL shows booleans as "t" / "f"
				switch (value) {
					case "t":
						value = "true";
						break;
					case "f":
						value = "false";
						break;
					default:
						break;
				}
				// parseBoolean is case-insensitive and yields false for anything other than true,
				// so "1" or "yes" bind false.
				stmt.setBoolean(column, Boolean.parseBoolean(value));
				break;
			case Types.TIME:
				// timetz / timestamptz carry an offset, which only the server parses
				if (pmeta.getParameterTypeName(column).endsWith("tz"))
					stmt.setObject(column, value, Types.OTHER);
				else
					stmt.setTime(column, Time.valueOf(value));
				break;
			case Types.DATE:
				// Date.valueOf expects yyyy-[m]m-[d]d, for example "2020-1-5"; any other form
				// throws IllegalArgumentException.
				stmt.setDate(column, Date.valueOf(value));
				break;
			case Types.TIMESTAMP:
				if (pmeta.getParameterTypeName(column).endsWith("tz"))
					stmt.setObject(column, value, Types.OTHER);
				else
					stmt.setTimestamp(column, Timestamp.valueOf(value));
				break;
			case Types.BINARY:
				// This mirrors how mysql_query displays bytea. In hex mode "\x01ab" binds the
				// bytes 0x01 and 0xAB; otherwise each character from 0 to 255 becomes one byte
				// through ISO-8859-1.
				if (Common.binaryHex) {
					if (value.length() >= 2 && value.startsWith("\\x"))
						stmt.setBytes(column, hexToByteArray(value.substring(2)));
					else
						stmt.setBytes(column, value.getBytes(StandardCharsets.ISO_8859_1));
				} else {
					stmt.setBytes(column, value.getBytes(StandardCharsets.ISO_8859_1));
				}
				break;
			case Types.ARRAY:
			// Array, null and every unlisted type are bound as plain strings.
			case Types.NULL:
				stmt.setString(column, value);
				break;
			default:
				stmt.setString(column, value);
				break;
		}
	}

	/**
	 * The statement currently running. Each method closes it and sets it to null in finally, so
	 * mysql_cancel only sees a statement while one is active.
	 */
	PreparedStatement statement = null;

	/**
	 * Set only by mysql_base_table, for a single plain select of all columns from one table; it
	 * selects which table's keys and comments are loaded.
	 */
	String baseTable = null;
	String sql;
	/**
	 * Milliseconds: query_time measures prepareStatement, and fetch_time measures execution.
	 */
	long query_time, fetch_time;
	/**
	 * Primary-key column names and per-column comments of baseTable, filled by mysql_primary_key
	 * and mysql_comment and cleared at the start of each multi-result mysql_query.
	 */
	Set<String> keyColumns = new HashSet<String>();
	ArrayList<String> comments = new ArrayList<String>();

	/**
	 * Written by mysql_cancel and read in the fetch loops. Declaring it volatile makes the write
	 * visible to the thread that is fetching.
	 */
	volatile boolean cancel = false;
	boolean autocommit = true;
	/**
	 * The explain output, or the error message if the explain failed; reset to null by each edit
	 * and query.
	 */
	String plan = null;

	// value kinds in the types lists: 0 = bound parameter, 1 = null, 2 = raw SQL expression
	public int mysql_insert(String database, String table, ArrayList<String> columns,
							ArrayList<String> values, StringBuffer error_buffer,
							ArrayList<Integer> types, ArrayList<String> dropdown_lists) {

		// Values are written positionally with no column list, so they must follow the table's
		// column order. Returns the driver's update count, or 0 on any failure.
		int update_count = 0;
		sql = null;
		query_time = 0;
		fetch_time = 0;
		plan = null;

		try {
			if (connection == null) {
                error_buffer.append("No operations allowed after connection closed.");
                return 0;
            }

            StringBuffer sql_insert = new StringBuffer();
            sql_insert.append("insert into " + table + " values(");
            for (int i = 0; i < values.size(); i++) {
                // Kinds 0 and 1 both write a placeholder, and kind 2 writes the value as raw SQL.
                // For example, kinds 0, 2, 1 with values "5", "now()" and any third value give
                // "values(?, now(), ?)", with "5" bound at position 1 and null at position 2.
                switch (types.get(i)) {
                    case 0:
                        sql_insert.append("?");
                        break;
                    case 1:
                        sql_insert.append("?");
                        break;
                    case 2:
                        sql_insert.append(values.get(i));
                        break;
                }
                if (i != values.size() - 1)
                    sql_insert.append(", ");
            }
            sql_insert.append(")");

            long time_before = System.currentTimeMillis();
            statement = connection.prepareStatement(sql_insert.toString());
            statement.setQueryTimeout(query_timeout);
            long time_open = System.currentTimeMillis() - time_before;

            // pos counts placeholders separately from i, because kind 2 entries take no position.
            int pos = 1;
            for (int i = 0; i < values.size(); i++) {
                switch (types.get(i)) {
                    case 0:
                        setParameter(statement, values.get(i), pos);
                        pos++;
                        break;
                    case 1:
                        // Types.NULL sends a null without a declared type, leaving the server to
                        // infer it from the column.
                        statement.setNull(pos, Types.NULL);
                        pos++;
                        break;
                    case 2:
                        break;
                }
            }

            // Captured after binding, so the text holds the driver's rendering of the statement
            // with its values, and the explain below is built from that text.
            sql = statement.toString();

            time_before = System.currentTimeMillis();
            statement.executeUpdate();
            long time_fetch = System.currentTimeMillis() - time_before;

            // For this single update statement, getUpdateCount gives the number of affected rows.
            update_count = statement.getUpdateCount();
            query_time = time_open;
            fetch_time = time_fetch;

            // The plan is fetched after the change has run; under autocommit the change is already
            // committed by then.
            mysql_plan("explain " + sql);
		} catch (Exception | OutOfMemoryError e) {
			// Conversion failures from setParameter receive a readable prefix; every other error
			// is passed on as its own message.
			if (e instanceof NumberFormatException)
				error_buffer.append("Conversion failed when converting data type from string: " + e.getMessage());
			else
				error_buffer.append(e.getMessage());
			e.printStackTrace();
		} finally {
			// Closing and clearing the field ends mysql_cancel's access to this statement.
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				statement = null;
			}
		}

		return update_count;
	}

	public int mysql_delete(String database, String table, ArrayList<String> columns,
							ArrayList<String> values, StringBuffer error_buffer,
							ArrayList<Integer> types, ArrayList<String> dropdown_lists) {
		// Every column is ANDed into the where clause, with names passed through
		// Common.escapeIdentifier and wrapped in double quotes. Kind 1 uses "is null", because "=
		// null" never matches. For example, columns id and name with kinds 0 and 1 give: delete
		// from t where "id" = ? and "name" is null. With an empty list the statement ends in a
		// bare where and fails.
		int update_count = 0;
		sql = null;
		query_time = 0;
		fetch_time = 0;
		plan = null;

		try {
			if (connection == null) {
                error_buffer.append("No operations allowed after connection closed.");
                return 0;
            }

            StringBuffer sql_delete = new StringBuffer();
            sql_delete.append("delete from " + table + " where ");
            for (int i = 0; i < values.size(); i++) {
                String column = Common.escapeIdentifier(columns.get(i));
                switch (types.get(i)) {
                    case 0:
                        sql_delete.append("\"" + column + "\" = ?");
                        break;
                    case 1:
                        sql_delete.append("\"" + column + "\" is null");
                        break;
                    case 2:
                        sql_delete.append("\"" + column + "\" = " + values.get(i));
                        break;
                }
                if (i != values.size() - 1)
                    sql_delete.append(" and ");
            }

            long time_before = System.currentTimeMillis();
            statement = connection.prepareStatement(sql_delete.toString());
            statement.setQueryTimeout(query_timeout);
            long time_open = System.currentTimeMillis() - time_before;

            int pos = 1;
            for (int i = 0; i < values.size(); i++) {
                // Only kind 0 wrote a placeholder, so only kind 0 values are bound, in the order
                // they appear in the text.
                if (types.get(i) == 0) {
                    setParameter(statement, values.get(i), pos);
                    pos++;
                }
            }

            sql = statement.toString();

            time_before = System.currentTimeMillis();
            statement.executeUpdate();
            long time_fetch = System.currentTimeMillis() - time_before;

            update_count = statement.getUpdateCount();
            query_time = time_open;
            fetch_time = time_fetch;

            mysql_plan("explain " + sql);
		} catch (Exception | OutOfMemoryError e) {
			if (e instanceof NumberFormatException)
				error_buffer.append("Conversion failed when converting data type from string: " + e.getMessage());
			else
				error_buffer.append(e.getMessage());
			e.printStackTrace();
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				statement = null;
			}
		}

		return update_count;
	}

	public int mysql_update(String database, String table,
							ArrayList<String> set_columns, ArrayList<String> set_values, ArrayList<Integer> set_types,
							ArrayList<String> where_columns, ArrayList<String> where_values, ArrayList<Integer> where_types,
							StringBuffer error_buffer, ArrayList<String> set_dropdown_lists,
							ArrayList<String> where_dropdown_lists) {
		// In the set list, kind 1 writes "= null", an assignment, while in the where list it
		// writes "is null", a test. Placeholders are bound set list first and then where list, the
		// same order in which they appear in the SQL.
		int update_count = 0;
		sql = null;
		query_time = 0;
		fetch_time = 0;
		plan = null;

		try {
			if (connection == null) {
                error_buffer.append("No operations allowed after connection closed.");
                return 0;
            }

            StringBuffer sql_update = new StringBuffer();
            sql_update.append("update " + table + " set ");
            for (int i = 0; i < set_values.size(); i++) {
                String column = Common.escapeIdentifier(set_columns.get(i));
                switch (set_types.get(i)) {
                    case 0:
						sql_update.append("\"" + column + "\" = ?");
                        break;
                    case 1:
                        sql_update.append("\"" + column + "\" = null");
                        break;
                    case 2:
                        sql_update.append("\"" + column + "\" = " + set_values.get(i));
                        break;
                }
                if (i != set_values.size() - 1)
                    sql_update.append(", ");
            }
            sql_update.append(" where ");
            for (int i = 0; i < where_values.size(); i++) {
                String column = Common.escapeIdentifier(where_columns.get(i));
                switch (where_types.get(i)) {
                    case 0:
						sql_update.append("\"" + column + "\" = ?");
                        break;
                    case 1:
                        sql_update.append("\"" + column + "\" is null");
                        break;
                    case 2:
						sql_update.append("\"" + column + "\" = " + where_values.get(i));
                        break;
                }
                if (i != where_values.size() - 1)
                    sql_update.append(" and ");
            }

            long time_before = System.currentTimeMillis();
            statement = connection.prepareStatement(sql_update.toString());
            statement.setQueryTimeout(query_timeout);
            long time_open = System.currentTimeMillis() - time_before;

            int pos = 1;
            for (int i = 0; i < set_values.size(); i++) {
                if (set_types.get(i) == 0) {
                    setParameter(statement, set_values.get(i), pos);
                    pos++;
                }
            }
            for (int i = 0; i < where_values.size(); i++) {
                if (where_types.get(i) == 0) {
                    setParameter(statement, where_values.get(i), pos);
                    pos++;
                }
            }

            sql = statement.toString();

            time_before = System.currentTimeMillis();
            statement.executeUpdate();
            long time_fetch = System.currentTimeMillis() - time_before;

            update_count = statement.getUpdateCount();
            query_time = time_open;
            fetch_time = time_fetch;

            mysql_plan("explain " + sql);
		} catch (Exception | OutOfMemoryError e) {
			if (e instanceof NumberFormatException)
				error_buffer.append("Conversion failed when converting data type from string: " + e.getMessage());
			else
				error_buffer.append(e.getMessage());
			e.printStackTrace();
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				statement = null;
			}
		}

		return update_count;
	}

	public int mysql_query(String database, String select_query, StringBuffer error_buffer, QueryFragment.ResultSets result_sets) {
		// Runs arbitrary SQL that may return several results and walks them with execute and
		// getMoreResults. Each result set becomes one entry with column names, type labels and
		// string rows, and update counts are added into the returned total.
		query_time = 0;
		fetch_time = 0;
		baseTable = null;
		keyColumns.clear();
		comments.clear();
		plan = null;

		ResultSet resultset = null;
		int update_count = 0;

		try {
			cancel = false;

			if (connection == null) {
                error_buffer.append("No operations allowed after connection closed.");
                return 0;
            }

            long time_before = System.currentTimeMillis();
            statement = connection.prepareStatement(select_query);
            statement.setQueryTimeout(query_timeout);
            long time_open = System.currentTimeMillis() - time_before;

            time_before = System.currentTimeMillis();
            boolean success = statement.execute();
            long time_fetch = System.currentTimeMillis() - time_before;

            int result_set_count = 0;
            for (; ; ) {
                if (success) {
                    result_set_count++;
                    QueryFragment.ResultSet rows = new QueryFragment.ResultSet();
                    result_sets.rows.add(rows);
                    resultset = statement.getResultSet();

                    ResultSetMetaData rsMetaData = resultset.getMetaData();
                    for (int i = 0; i < rsMetaData.getColumnCount(); i++) {
                        rows.columns.add(rsMetaData.getColumnName(i + 1));
                    }
					for (int i = 0; i < rsMetaData.getColumnCount(); i++) {
						StringBuffer type_display = new StringBuffer();
						// The type label is the lowercase type name, followed by precision and a
						// nonzero scale. For example, precision 10 and scale 2 give
						// "numeric(10,2)", scale 0 gives "numeric(10)", and precision 0 gives just
						// the name.
						String type_name = rsMetaData.getColumnTypeName(i + 1).toLowerCase();

						type_display.append(type_name);

						int precision = rsMetaData.getPrecision(i + 1);
						if (precision != 0) {
							type_display.append("(" + precision);
							int scale = rsMetaData.getScale(i + 1);
							if (scale != 0)
								type_display.append("," + scale);
							type_display.append(")");
						}
						rows.types.add(type_display.toString());
					}

                    while (resultset.next()) {
                        ArrayList<String> row = new ArrayList<>();
                        for (int i = 0; i < rsMetaData.getColumnCount(); i++) {
                            // getString is called before wasNull because wasNull reports on the
                            // most recent read. Binary columns are read again as raw bytes.
                            String v = resultset.getString(i + 1);
                            if (resultset.wasNull())
                                row.add(null);
                            else if (rsMetaData.getColumnType(i + 1) == Types.BINARY) {
								if (Common.binaryHex)
									row.add(byteArrayToHex(resultset.getBytes(i + 1)));
								else
									row.add(new String(resultset.getBytes(i + 1), StandardCharsets.ISO_8859_1));
							}
                            else
                                row.add(v);
                            // Cancel is checked after every cell, so a cancel during a long fetch
                            // throws and the catch discards the partial results.
                            if (cancel)
                                throw new Exception("Statement cancelled due to client request");
                        }
                        rows.rows.add(row);
                    }
                }
                else {
                    // JDBC marks the end of all results with no result set and an update count of
                    // -1, which is handled by the else branch.
                    if (statement.getUpdateCount() != -1) {
                        update_count += statement.getUpdateCount();
                        result_set_count++;
                    }
                    else {
                        SQLWarning warn = statement.getWarnings();
                        if (warn != null) {
                            result_sets.buffer.append("MESSAGES:\n");
                            while (warn != null) {
                                result_sets.buffer.append(warn.getMessage() + "\n");
                                warn = warn.getNextWarning();
                            }
                        }

                        // Timings are recorded only when every result has been read without error.
                        query_time = time_open;
                        fetch_time = time_fetch;

                        // editing metadata is only collected for a single result
                        if (result_set_count == 1) {
                            // result_set_count counts update counts as well, so "select * from t"
                            // gives 1, while "select * from t; update t set x = 1" gives 2 and
                            // skips the metadata.
                            mysql_base_table(select_query);
                            if (baseTable != null) {
                                mysql_primary_key(baseTable);
                                mysql_comment(baseTable);
                            }
                            mysql_plan("explain " + select_query);
                        }
                        break;
                    }
                }
                // With the default JDBC behavior, this also closes the ResultSet just read.
                success = statement.getMoreResults();
            }
		} catch (Exception | OutOfMemoryError e) {
			// Warnings on the statement appear before the error text. If prepareStatement failed,
			// statement is null here, and the inner catch absorbs the resulting exception.
			try {
				SQLWarning warn = statement.getWarnings();
				if (warn != null) {
					error_buffer.append("MESSAGES:\n");
					while (warn != null) {
						error_buffer.append(warn.getMessage() + "\n");
						warn = warn.getNextWarning();
					}
					error_buffer.append("\n");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			error_buffer.append(e.getMessage());
			e.printStackTrace();
			result_sets.clear();
		} finally {
			if (resultset != null) {
				try {
					resultset.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				statement = null;
			}
		}

		return update_count;
	}

	public void mysql_query(String database, String select_query, ArrayList<String> columns,
							ArrayList<ArrayList<String>> rows, StringBuffer error_buffer) {
		// Reads a single result set as strings, with no timings, plan or table metadata. Column
		// names are added only when columns is non-null, and binary values come back from
		// getString with no hex conversion.
		ResultSet resultset = null;
		try {
			cancel = false;
			if (connection == null) {
				error_buffer.append("No operations allowed after connection closed.");
				return;
			}
			statement = connection.prepareStatement(select_query);
			statement.setQueryTimeout(query_timeout);
			resultset = statement.executeQuery();

			ResultSetMetaData rsMetaData = resultset.getMetaData();
			if (columns != null)
				for (int c = 0; c < rsMetaData.getColumnCount(); c++)
					columns.add(rsMetaData.getColumnName(c + 1));

			while (resultset.next()) {
				ArrayList<String> row = new ArrayList<String>();
				for (int i = 0; i < rsMetaData.getColumnCount(); i++) {
					String v = resultset.getString(i + 1);
					if (resultset.wasNull())
						row.add(null);
					else
						row.add(v);
					if (cancel)
						throw new Exception("Statement cancelled due to client request");
				}
				rows.add(row);
			}
		} catch (Exception | OutOfMemoryError e) {
			error_buffer.append(e.getMessage());
			e.printStackTrace();
		} finally {
			if (resultset != null) {
				try {
					resultset.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				statement = null;
			}
		}
	}

	void mysql_plan(String sql_plan) {
		// Joins the first column of each explain row into lines. On failure plan holds the error
		// message instead, and the caller's own operation is unaffected. It assumes connection is
		// non-null; its callers check this first.
		StringBuffer plan_buffer = new StringBuffer();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Savepoint savepoint = null;
		try {
			stmt = connection.prepareStatement(sql_plan);
			stmt.setQueryTimeout(query_timeout);
			// inside a transaction, a failing explain must not abort it
			if (!autocommit)
				savepoint = connection.setSavepoint("$plan$");
			rs = stmt.executeQuery();
			while (rs.next()) {
				plan_buffer.append(rs.getString(1));
				plan_buffer.append("\n");
			}
			plan = plan_buffer.toString().trim();
		} catch (Exception e) {
			plan = e.getMessage();
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The savepoint is rolled back after success as well, which returns the open
			// transaction to its state before the explain.
			if (savepoint != null) {
				try {
					connection.rollback(savepoint);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	void mysql_primary_key(String table) {
		// Looks up the attributes listed in the table's primary-key index. The table text passes
		// through Common.escapeLiteral and is resolved by ::regclass, so it may be
		// schema-qualified or quoted. A name that cannot be resolved only leaves keyColumns empty.
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			String sql = "select b.attname from pg_index a join pg_attribute b on b.attrelid = a.indrelid and b.attnum = any(a.indkey) where a.indrelid = '" + Common.escapeLiteral(table) + "'::regclass and a.indisprimary";
			stmt = connection.prepareStatement(sql);
			stmt.setQueryTimeout(query_timeout);
			rs = stmt.executeQuery();
			while (rs.next())
				keyColumns.add(rs.getString(1));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	void mysql_comment(String table) {
		// Adds one entry per live user column in attnum order, using an empty string where a
		// column has no comment, so each index matches the column order of select *. A table
		// outside the search path fails pg_table_is_visible and adds nothing.
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			String sql = String.format("select\n" +
					"    (select coalesce(col_description(a.attrelid, a.attnum), '')) as comment\n" +
					"from\n" +
					"    pg_catalog.pg_class c\n" +
					"    inner join pg_catalog.pg_attribute a on a.attrelid = c.oid\n" +
					"where\n" +
					"    c.oid = '%s'::regclass\n" +
					"    and a.attnum > 0\n" +
					"    and a.attisdropped is false\n" +
					"    and pg_catalog.pg_table_is_visible(c.oid)\n" +
					"order by a.attrelid, a.attnum", Common.escapeLiteral(table));
			stmt = connection.prepareStatement(sql);
			stmt.setQueryTimeout(query_timeout);
			rs = stmt.executeQuery();
			while (rs.next())
				comments.add(rs.getString(1));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	void mysql_base_table(String select_query) {
		try {
			// doubled quotes inside identifiers are masked so the parser accepts them
			select_query = select_query.replaceAll("\"\"", "__backticks_replacement__");
			Statement stmt = CCJSqlParserUtil.parse(select_query);
			if (stmt instanceof Select) {
				Select select = (Select) stmt;
				// Set operations such as union have a body that is not a PlainSelect; the cast
				// throws, and the catch leaves baseTable null.
				PlainSelect body = (PlainSelect) select.getSelectBody();
				List<SelectItem> list = body.getSelectItems();
				if (list.size() == 1 && list.get(0) instanceof AllColumns) {
					if (body.getJoins() == null) {
						TablesNamesFinder finder = new TablesNamesFinder();
						List<String> tableList = finder.getTableList(select);
						if (tableList.size() > 0)
							baseTable = tableList.get(0).replaceAll("__backticks_replacement__", "\"\"");
					}
				}
			}
		} catch (Exception e) {
			// not a simple select; the result stays read-only
		}
	}

	public void mysql_cancel() {
		// The flag is set before the driver cancel, so a fetch loop stops even when the server has
		// already finished the statement.
		if (statement != null) {
			try {
				cancel = true;
				statement.cancel();
			} catch (Exception | OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
	}

	public void mysql_bind_query(String database, String select_query, ArrayList<String> column_values,
								 ArrayList<ArrayList<String>> rows, ArrayList<String> metadata, StringBuffer error_buffer) {
		ResultSet resultset = null;

		try {
			cancel = false;
			if (connection == null) {
				error_buffer.append("No operations allowed after connection closed.");
				return;
			}

			// setCatalog runs only when a database name is given, before the statement is
			// prepared.
			if (database != null)
				connection.setCatalog(database);
			statement = connection.prepareStatement(select_query);
			statement.setQueryTimeout(query_timeout);

			// each value is bound to an equal share of the placeholders, in order
			int parameterCount = statement.getParameterMetaData().getParameterCount();
            if (parameterCount > 0) {
                int position = 1;
                for (int i = 0; i < column_values.size(); i++) {
                    // Each value fills parameterCount / size placeholders in a row. With 4
                    // placeholders and values a and b, positions 1 and 2 get a and positions 3 and
                    // 4 get b. With 3 placeholders and 2 values the quotient is 1, so position 3
                    // stays unbound. An empty value list divides by zero, and that error is
                    // reported like any other.
                    for (int j = 0; j < parameterCount / column_values.size(); j++) {
                        if (column_values.get(i) == null)
                            statement.setNull(position, Types.NULL);
                        else
                            statement.setString(position, column_values.get(i));
                        position++;
                    }
                }
            }

			resultset = statement.executeQuery();
			ResultSetMetaData rsMetaData = resultset.getMetaData();
			for (int i = 0; i < rsMetaData.getColumnCount(); i++) {
				StringBuffer type_display = new StringBuffer();
				String type_name = rsMetaData.getColumnTypeName(i + 1).toLowerCase();

				type_display.append(type_name);

				int precision = rsMetaData.getPrecision(i + 1);
				if (precision != 0) {
					type_display.append("(" + precision);
					int scale = rsMetaData.getScale(i + 1);
					if (scale != 0)
						type_display.append("," + scale);
					type_display.append(")");
				}
				// Type labels are built as in the multi-result mysql_query, one per column, before
				// any row is read.
				metadata.add(type_display.toString());
			}
			while (resultset.next()) {
				ArrayList<String> row = new ArrayList<String>();
				for (int i = 0; i < rsMetaData.getColumnCount(); i++) {
					String v = resultset.getString(i + 1);
					if (resultset.wasNull())
						row.add(null);
					else
						row.add(v);
					if (cancel)
						throw new Exception("Statement cancelled due to client request");
				}
				rows.add(row);
			}
		} catch (Exception | OutOfMemoryError e) {
			error_buffer.append(e.getMessage());
			e.printStackTrace();
		} finally {
			if (resultset != null) {
				try {
					resultset.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				statement = null;
			}
		}
	}

	public void mysql_ping(Activity activity, StringBuffer error_buffer, boolean wifi) {
		try {
            // A missing or invalid connection is reopened only under autocommit, because
            // reconnecting would discard an open transaction. isValid waits up to 3 seconds.
            if (autocommit && (connection == null || !connection.isValid(3))) {
                if (wifi) {
                    mysql_close();
                    mysql_open(error_buffer, false);
                    // The toast appears only if error_buffer was empty on entry and reopening
                    // added nothing. runOnUiThread shows it on the UI thread from whichever thread
                    // called.
                    if (error_buffer.length() == 0) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Common.toast(activity, activity.getString(R.string.closed_connection_was_reopened));
                            }
                        });
                    }
                } else {
                    // When wifi is false, no reconnect is attempted and the message is left in
                    // error_buffer.
                    error_buffer.append(activity.getString(R.string.over_wi_fi_only_option_is_enabled));
                    return;
                }
            }
        } catch (Exception e) {
            error_buffer.append(e.getMessage());
            e.printStackTrace();
        }
	}

	void mysql_symbol() {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			// The limit applies to the whole union, so tables, views, materialized views and
			// routines together yield at most 1000 rows.
			String sql = "select table_schema, table_name from information_schema.tables where table_schema not in ('pg_catalog', 'information_schema') union all\n" +
					"select table_schema, table_name from information_schema.views where table_schema not in ('pg_catalog', 'information_schema') union all\n" +
					"select schemaname, matviewname from pg_catalog.pg_matviews where schemaname not in ('pg_catalog', 'information_schema') union all\n" +
					"select routine_schema, routine_name from information_schema.routines where routine_schema not in ('pg_catalog', 'information_schema')\n" +
					"limit 1000";
			stmt = connection.prepareStatement(sql);
			stmt.setQueryTimeout(query_timeout);
			rs = stmt.executeQuery();
			// The shared word list is cleared only after the query succeeds, so a failure keeps
			// the previous words. Each row adds schema, name and schema.name after the reserved
			// words.
			Common.autoCompleteWords.clear();
			Common.autoCompleteWords.addAll(Common.reservedWords);
			while (rs.next()) {
				Common.autoCompleteWords.add(String.format("%s", rs.getString(1)));
				Common.autoCompleteWords.add(String.format("%s", rs.getString(2)));
				Common.autoCompleteWords.add(String.format("%s.%s", rs.getString(1), rs.getString(2)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void mysql_call(String database, String select_query, ArrayList<String> server_output_kinds,
						   ArrayList<String> server_output_messages, StringBuffer error_buffer) {
		// Runs the statement for its side effects. Only the first warning in the chain is
		// recorded, trimmed and labelled with the fixed kind string, and any later warnings are
		// not read.
		try {
			if (connection == null) {
				error_buffer.append("No operations allowed after connection closed.");
				return;
			}
			statement = connection.prepareStatement(select_query);
			statement.setQueryTimeout(query_timeout);
			statement.executeUpdate();

			SQLWarning warn = statement.getWarnings();
			if (warn != null) {
				server_output_kinds.add("pg_get_tabledef");
				server_output_messages.add(warn.getMessage().trim());
			}
		} catch (Exception | OutOfMemoryError e) {
			error_buffer.append(e.getMessage());
			e.printStackTrace();
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				statement = null;
			}
		}
	}
}
