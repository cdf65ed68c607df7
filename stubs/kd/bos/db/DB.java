/* Stand-in for the host platform's class of the same name: hands each statement on to an in-memory H2 database per route key. */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class DB {

    public interface ResultSetHandler<T> {
        T handle(ResultSet rs) throws SQLException;
    }

    public static void execute(DBRoute route, String sql, Object... params) {
        try (Connection conn = connect(route); PreparedStatement ps = prepare(conn, sql, params)) {
            ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (Connection conn = connect(route); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection conn = connect(route); PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each call opens its own connection and its statements commit at once, apart from any TX
     * scope the thread has open, whereas on the platform statements run inside a scope opened by
     * TX.requiresNew join that transaction.
     */
    private static Connection connect(DBRoute route) throws SQLException {
        return DriverManager.getConnection("jdbc:h2:mem:" + route.getRouteKey() + ";DB_CLOSE_DELAY=-1");
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }
}
