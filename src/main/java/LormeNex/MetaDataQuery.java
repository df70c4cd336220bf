/*
 * Answers a meta query by rewriting it into SQL over a set of asys_ tables that hold the source's
 * tables, columns, procedures, parameters, constraints and foreign keys. prepare must run first:
 * it checks that the current query parses to a statement, picks a server-side or client-side
 * rewriter by API mode and stores the rewritten SQL. execute then runs that SQL through a
 * QueryRunner in API mode. Otherwise it runs the SQL inside a transaction, after
 * populateMetaTables has created and filled the meta tables. The static ColumnDef arrays drive
 * both the CREATE TABLE and INSERT statements, whose @pN placeholders line up by position with the
 * QueryParam names pN.
 */
package LormeNex;

import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MetaDataQuery
        extends MetaQueryBase
{
    /**
     * Shared serializer used only by formatName to quote names; it is created lazily on first use.
     */
    private static SqlSerializer serializer;

    private static String tablesTableName = "asys_tables";
    private static String tableColumnsTableName = "asys_tablecolumns";
    private static String constraintsTableName = "asys_constraints";
    private static String constraintColumnsTableName = "asys_constraintcolumns";
    private static String proceduresTableName = "asys_procedures";
    private static String procedureParametersTableName = "asys_procedureparameters";
    private static String foreignKeysTableName = "asys_foreignkeys";

    /**
     * All seven meta tables, walked in this order when a failed transactional run drops them.
     */
    protected static String[] metaTableNames = { tablesTableName,
            tableColumnsTableName,
            proceduresTableName,
            procedureParametersTableName,
            constraintsTableName,
            constraintColumnsTableName,
            foreignKeysTableName };

    /**
     * Column order in each schema array is binding: buildParameterList numbers placeholders by
     * position, so the insert methods must add p0, p1, ... in the same order. No column is created
     * as required.
     */
    private static ColumnDef[] constraintColumnsSchema = new ColumnDef[] {
            newColumnDef("Id", "VARCHAR", false, 200),
            newColumnDef("ConstraintId", "VARCHAR", false, 200),
            newColumnDef("ColumnId", "VARCHAR", false, 200)
    };

    private static ColumnDef[] constraintsSchema = new ColumnDef[] {
            newColumnDef("Id", "VARCHAR", false, 200),
            newColumnDef("TableName", "VARCHAR", false, 200),
            newColumnDef("ConstraintName", "VARCHAR", false, 200),
            newColumnDef("ConstraintType", "VARCHAR", false, 40),
    };

    private static ColumnDef[] procedureParametersSchema = new ColumnDef[] {
            newColumnDef("Id", "VARCHAR", false, 200),
            newColumnDef("ParentId", "VARCHAR", false, 200),
            newColumnDef("CatalogName", "VARCHAR", false, 200),
            newColumnDef("SchemaName", "VARCHAR", false, 200),
            newColumnDef("ProcedureName", "VARCHAR", false, 200),
            newColumnDef("ParameterName", "VARCHAR", false, 200),
            newColumnDef("Ordinal", "INTEGER", false, 200),
            newColumnDef("Direction", "VARCHAR", false, 10),
            newColumnDef("DataType", "VARCHAR", false, 200),
            newColumnDef("Scale", "INTEGER", false, 200)
    };

    private static ColumnDef[] proceduresSchema = new ColumnDef[] {
            newColumnDef("Id", "VARCHAR", false, 200),
            newColumnDef("CatalogName", "VARCHAR", false, 200),
            newColumnDef("SchemaName", "VARCHAR", false, 200),
            newColumnDef("ProcedureName", "VARCHAR", false, 200),
            newColumnDef("ProcedureType", "VARCHAR", false, 200)
    };

    private static ColumnDef[] tableColumnsSchema = new ColumnDef[] {
            newColumnDef("Id", "VARCHAR", false, 200),
            newColumnDef("ParentId", "VARCHAR", false, 200),
            newColumnDef("CatalogName", "VARCHAR", false, 200),
            newColumnDef("SchemaName", "VARCHAR", false, 200),
            newColumnDef("ColumnName", "VARCHAR", false, 200),
            newColumnDef("Ordinal", "INTEGER", false, 0),
            newColumnDef("IsNullable", "INTEGER", false, 0),
            newColumnDef("DataType", "VARCHAR", false, 200),
            newColumnDef("IsDbGenerated", "INTEGER", false, 0),
            newColumnDef("IsOwnedByDB", "INTEGER", false, 0),
            newColumnDef("Scale", "INTEGER", false, 0)
    };

    private static ColumnDef[] tablesSchema = new ColumnDef[] {
            newColumnDef("Id", "VARCHAR", false, 200),
            newColumnDef("TableName", "VARCHAR", false, 200),
            newColumnDef("TableType", "VARCHAR", false, 200),
            newColumnDef("CatalogName", "VARCHAR", false, 200),
            newColumnDef("SchemaName", "VARCHAR", false, 200)
    };

    private static ColumnDef[] foreignKeysSchema = new ColumnDef[] {
            newColumnDef("Id", "VARCHAR", false, 200),
            newColumnDef("ToColumnId", "VARCHAR", false, 200),
            newColumnDef("FromColumnId", "VARCHAR", false, 200),
            newColumnDef("ConstraintId", "VARCHAR", false, 200),
            newColumnDef("Ordinal", "INTEGER", false, 200)
    };

    /* members */

    private MetaQueryRewriter rewriter = null;
    /**
     * Rewritten SQL stored by prepare and read by execute; it stays null until prepare has run.
     */
    private String sql = null;

    /* constructors */

    public MetaDataQuery()
    {
        super();
    }

    @Override
    protected void prepare() throws Exception {
        super.prepare();

        // The query text comes from the current context, not from a parameter.
        String query = ContextHolder.current().getQuery();
        QueryDescriptor descriptor = QueryDescriptor.parse(query);

        // A query that does not parse to a statement fails here, with its text substituted for {0}
        // in the message.
        if (descriptor.getStatement() == null)
            throw ErrorHelper.create(
                    "MetaQueryStatement",
                    "The '{0}' is invalid meta query.",
                    ContextHolder.current().getQuery());

        // The rewriter is built once per instance and reused by later prepare calls; API mode
        // selects the server-side variant.
        if (rewriter == null)
        {
            if (source.getConfig().isApiMode())
                rewriter = new ServerSideRewriter(this.source);
            else
                rewriter = new ClientSideRewriter(this.source);
        }

        // The original query text is rewritten, not the parsed descriptor.
        sql = rewriter.rewrite(query);
    }

    @Override
    protected DbResultSet execute() throws Exception {
        // Same API-mode flag as in prepare, so a server-side rewrite runs directly and a
        // client-side rewrite runs against the local meta tables.
        if (source.getConfig().isApiMode())
            return this.executeDirect();
        else
            return this.executeInTransaction();
    }

    private DbResultSet executeInTransaction() throws Exception
    {
        // The meta tables are created and filled on this transaction's connection, so the query
        // below runs where they exist.
        DbConnection conn = source.getSession().getTransaction().begin();

        try {
            populateMetaTables(conn);

            if (conn != null) {
                // result and params come from MetaQueryBase; the statement is made scrollable
                // before execution.
                result = conn.createStatement(
                        new StatementRequest(
                                new QueryDescriptor(sql, null, StatementType.SELECT),
                                1,
                                null));
                result.setScrollable(true);

                // run the query in a transaction.
                return conn.execute(result, params, 0);
            }
        }
        catch (Exception ex)
        {
            // drop all the meta tables

            for( int i = 0; i < metaTableNames.length; i++ )
            {
                DbStatement statement = null;
                DbResultSet resultSet = null;

                // Each DROP is attempted separately and its error swallowed, so a table that was
                // never created does not stop the rest from being dropped. The statement and
                // result are closed either way.
                try
                {
                    statement = conn.createStatement(
                            new StatementRequest(
                                    new QueryDescriptor(
                                            "DROP TABLE " +
                                                    formatName(new ObjectName(metaTableNames[i])), null, StatementType.DROP),
                                    1));

                    resultSet = conn.execute(statement, null, 0);
                }
                catch (Exception e2)
                {
                }
                finally
                {
                    if (resultSet != null)
                        resultSet.close();
                    if (statement != null)
                        statement.close();
                }
            }

            // After the drops the transaction is rolled back, and the original exception is
            // rethrown wrapped rather than any drop error.
            conn.rollback();
            throw ExceptionHelper.wrap(ex);
        }

        // Reached only when conn is null: an empty result with no columns and no rows.
        return new MemoryResultBuilder(source, null).withData(
                new ColumnMetadata[0],
                new Vector<Vector>()).build();
    }

    private DbResultSet executeDirect() throws Exception
    {
        // API-mode path: no meta tables are built. The rewritten SQL is parsed and handed to a
        // QueryRunner bound to the same source, in mode 1.
        QueryDescriptor descriptor = QueryDescriptor.parse(sql);

        QueryRunner runner = new QueryRunner();
        runner.setSource(this.source);
        runner.query = descriptor;
        runner.mode = 1;

        return runner.execute(params);
    }

    private void populateMetaTables(DbConnection conn) throws Exception
    {
        // Only the tables and table-columns tables are checked. If both exist, population is
        // skipped and the rows already in them are reused.
        if (!metaTablesExist(conn))
        {
            // createMetaTables drops and recreates all seven tables, so filling starts from empty
            // tables.
            createMetaTables(conn);
            TableQueryOptions tqOptions = new TableQueryOptions();
            tqOptions.includeHidden = false;
            tqOptions.expandCatalogSchemas = source.getOption(MetaOption.ExpandCatalogSchemas, true);
            tqOptions.sortTables = source.getOption(MetaOption.SortTables, true);

            // Tables are listed with no catalog, schema or name filter and with hidden ones
            // excluded. Schema expansion and sorting follow the source options, both defaulting to
            // true.
            MailChimpListInfo[] list = source.getTables(
                    null,
                    null,
                    null,
                    tqOptions);

            // Read once and applied to every table and view, so the listed pseudo columns are
            // filtered out before their metadata is inserted.
            String pseudoColumns = source.getStringOption("PseudoColumns");

            for (int i = 0; i < list.length; i++)
            {
                String table = list[i].getTableName();
                String catalog = list[i].getCatalog();
                String schema = list[i].getSchema();
                String type = list[i].getTableType();
                // Keys and descriptions are included and hidden columns excluded;
                // ShowAPICallColumn defaults to false.
                ColumnOptions colOptions = new ColumnOptions();
                colOptions.includeKeys = true;
                colOptions.includeHidden = false;
                colOptions.includeDescriptions = true;
                colOptions.showApiCallColumn = source.getBooleanOption("ShowAPICallColumn", false);

                ColumnMetadataTable columnInfo = new ColumnMetadataTable(
                        source.getColumns(catalog, schema, table,colOptions));

                // remove pseudo columns
                columnInfo = columnInfo.filter(table, false, pseudoColumns);
                insertTableMetadata(conn, catalog, schema, table, type, columnInfo);
            }

            // Views take the same steps with fresh options, and their rows land in the same meta
            // tables, told apart only by table type.
            tqOptions = new TableQueryOptions();
            tqOptions.includeHidden = false;
            tqOptions.expandCatalogSchemas = source.getOption(MetaOption.ExpandCatalogSchemas, true);
            tqOptions.sortTables = source.getOption(MetaOption.SortTables, true);

            list = source.getViews(
                    null,
                    null,
                    null,
                    tqOptions);

            for (int i = 0; i < list.length; i++)
            {
                String table = list[i].getTableName();
                String catalog = list[i].getCatalog();
                String schema = list[i].getSchema();
                String type = list[i].getTableType();

                ColumnOptions colOptions = new ColumnOptions();
                colOptions.includeKeys = true;
                colOptions.includeHidden = false;
                colOptions.includeDescriptions = true;
                colOptions.showApiCallColumn = source.getBooleanOption("ShowAPICallColumn", false);

                ColumnMetadataTable columnInfo = new ColumnMetadataTable(
                        source.getColumns(catalog, schema, table, colOptions));

                // remove pseudo columns
                columnInfo = columnInfo.filter(table, false, pseudoColumns);

                insertTableMetadata(conn, catalog, schema, table, type, columnInfo);
            }


            // Procedures are listed without filters, and each one's parameters are fetched
            // separately before insertion.
            ProcedureList procedures = source.getProcedures(null, null, null);

            for (int i = 0; i < procedures.size(); i++)
            {
                String name = procedures.getName(i);
                String catalog = procedures.getCatalog(i);
                String schema = procedures.getSchema(i);
                ProcedureParameters parameters = source.getProcedureParameters(
                        catalog,
                        schema,
                        name);

                insertProcedureMetadata(conn, catalog, schema, name, parameters);
            }

            // Foreign keys come last and are read from the source's sys_foreignkeys, not from the
            // rows just inserted.
            insertForeignKeys(conn);
        }
    }

    private boolean metaTablesExist(DbConnection conn) throws Exception
    {
        return TableChecker.exists(conn, new ObjectName(tablesTableName))
                && TableChecker.exists(conn, new ObjectName(tableColumnsTableName));
    }

    /**
     * Each createTable call drops any existing table of that name first, so this resets all seven
     * tables.
     */
    private void createMetaTables(DbConnection conn) throws Exception
    {
        createTable(conn, toTableReference(tablesTableName), tablesSchema);
        createTable(
                conn,
                toTableReference(tableColumnsTableName),
                tableColumnsSchema);
        createTable(
                conn,
                toTableReference(proceduresTableName),
                proceduresSchema);
        createTable(
                conn,
                toTableReference(procedureParametersTableName),
                procedureParametersSchema);
        createTable(
                conn,
                toTableReference(constraintsTableName),
                constraintsSchema);
        createTable(
                conn,
                toTableReference(constraintColumnsTableName),
                constraintColumnsSchema);
        createTable(
                conn,
                toTableReference(foreignKeysTableName),
                foreignKeysSchema);
    }

    private void createTable(
            DbConnection conn,
            ObjectName tableName,
            ColumnDef[] schema) throws Exception
    {
        // An existing table is dropped rather than reused, which discards its rows.
        if (TableChecker.exists(conn, tableName))
        {
            executeUpdate(conn, "DROP TABLE " +
                    formatName(tableName), null);
        }

        // SqlSerializer renders the CREATE TABLE from the ColumnDef list, so names, types and
        // sizes come straight from the schema arrays.
        CreateTableStatement createStatement =
                new CreateTableStatement(null);
        createStatement.setTableName(tableName);

        ExprList columns = new ExprList();
        for (int i = 0; i < schema.length; i++)
            columns.add(schema[i]);

        createStatement.setColumns(columns);

        SqlSerializer ser = SqlSerializer.create();
        ser.append(createStatement);

        executeUpdate(conn, ser.build(), null);
    }

    private void insertTableMetadata(
            DbConnection conn,
            String catalog,
            String schema,
            String table,
            String type,
            ColumnMetadataTable columns) throws Exception
    {
        // The table row goes in first, then one row per column in list order, then the primary-key
        // constraints.
        insertTable(conn, catalog, schema, table, type);

        for (int i = 0; i < columns.size(); i++)
        {
            insertColumn(conn, table, columns, i);
        }

        // record primary key constraints for all key columns
        insertPrimaryKeys(conn, table, columns);
    }

    private void insertPrimaryKeys(
            DbConnection conn,
            String table,
            ColumnMetadataTable columns) throws Exception
    {
        // One builder is reused and reset for each key column.
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < columns.size(); i++)
        {
            // Each primary-key column gets its own constraint, so a two-column key yields two
            // single-column constraints.
            if (columns.isPrimaryKey(i))
            {
                String constraintsTableSql = buildInsertSql(
                        toTableReference(constraintsTableName),
                        buildParameterList(constraintsSchema));

                ParamList pkParams = new ParamList();
                builder.setLength(0);
                // The name is built from catalog, schema, table and column, e.g. c, s, t and id
                // give pk_c_s_t_id. It serves as both Id and ConstraintName.
                builder.append("pk_").append(columns.getCatalog(i)).append(
                        "_").append(columns.getSchema(i)).append("_").append(columns.getTableName(i)).append(
                        "_").append(columns.getColumnName(i));
                String pkName = builder.toString();

                // Parameters follow constraintsSchema order: p0 Id, p1 TableName as the three-part
                // table id, p2 ConstraintName, p3 ConstraintType.
                pkParams.add(new QueryParam("p0", Types.VARCHAR, pkName));
                pkParams.add(
                        new QueryParam(
                                "p1",
                                Types.VARCHAR,
                                joinNameParts(
                                        new String[] { columns.getCatalog(i), columns.getSchema(i),
                                                columns.getTableName(i) })));
                pkParams.add(new QueryParam("p2", Types.VARCHAR, pkName));
                pkParams.add(
                        new QueryParam("p3", Types.VARCHAR, "PRIMARY KEY"));

                executeUpdate(conn, constraintsTableSql, pkParams);
                // Cleared so the same list can carry the three constraint-column parameters.
                pkParams.clear();

                // The constraint-column row uses pkName for both Id and ConstraintId. It links to
                // the column through the same bracketed four-part Id that insertColumn writes.
                String constraintColumnsTableSql = buildInsertSql(
                        toTableReference(constraintColumnsTableName),
                        buildParameterList(constraintColumnsSchema));
                pkParams.add(new QueryParam("p0", Types.VARCHAR, pkName));
                pkParams.add(new QueryParam("p1", Types.VARCHAR, pkName));
                pkParams.add(
                        new QueryParam(
                                "p2",
                                Types.VARCHAR,
                                joinNameParts(
                                        new String[] { columns.getCatalog(i), columns.getSchema(i),
                                                columns.getTableName(i), columns.getColumnName(i) })));

                executeUpdate(conn, constraintColumnsTableSql, pkParams);
            }
        }
    }

    private void insertColumn(
            DbConnection conn,
            String table,
            ColumnMetadataTable columns,
            int i) throws Exception
    {
        String columnsSql = buildInsertSql(
                toTableReference(tableColumnsTableName),
                buildParameterList(tableColumnsSchema));
        int sqlType = columns.getDataType(i);

        ParamList pars = new ParamList();
        // Id is the bracketed four-part name and ParentId is the three-part table Id from
        // insertTable, e.g. [c][s][t][id] under [c][s][t]. joinNameParts drops blank parts.
        pars.add(new QueryParam("p0", Types.VARCHAR, joinNameParts(new String[]
                { columns.getCatalog(i), columns.getSchema(i), columns.getTableName(i),
                columns.getColumnName(i) })));
        pars.add(
                new QueryParam(
                        "p1",
                        Types.VARCHAR,
                        joinNameParts(new String[] { columns.getCatalog(i),
                                columns.getSchema(i), columns.getTableName(i) })));
        pars.add(new QueryParam("p2", Types.VARCHAR, columns.getCatalog(i)));
        pars.add(new QueryParam("p3", Types.VARCHAR, columns.getSchema(i)));
        pars.add(new QueryParam("p4", Types.VARCHAR, columns.getColumnName(i)));
        pars.add(new QueryParam("p5", Types.INTEGER, columns.getOrdinal(i)));
        pars.add(new QueryParam("p6", Types.INTEGER, columns.isNullable(i)));
        // Type codes that toSqlTypeName does not name are written as varchar.
        pars.add(
                new QueryParam(
                        "p7",
                        Types.VARCHAR,
                        toSqlTypeName(columns.getDataType(i), "varchar")));
        pars.add(
                new QueryParam("p8", Types.INTEGER,
                        isAutoGenerated(i, columns)));
        pars.add(new QueryParam("p9", Types.INTEGER, columns.isOwnedByDb(i)));
        // p10 fills the eleventh schema column, Scale, with JdbcTypes.normalizeType of the
        // column's type code.
        pars.add(
                new QueryParam(
                        "p10",
                        Types.INTEGER,
                        JdbcTypes.normalizeType(sqlType)));

        executeUpdate(conn, columnsSql, pars);
    }

    private void insertTable(
            DbConnection conn,
            String catalog,
            String schema,
            String table,
            String type) throws Exception
    {
        String tablesSql = buildInsertSql(
                toTableReference(tablesTableName),
                buildParameterList(tablesSchema));
        ParamList pars = new ParamList();
        // Only non-blank parts are joined, e.g. a null catalog, schema dbo and table Orders give
        // [dbo][Orders]. Column and constraint rows refer back to this id with the same join.
        String id = joinNameParts(new String[] { catalog, schema,
                table
        });

        pars.add(new QueryParam("p0", Types.VARCHAR, id));
        pars.add(new QueryParam("p1", Types.VARCHAR, table));
        pars.add(new QueryParam("p2", Types.VARCHAR, type));
        pars.add(new QueryParam("p3", Types.VARCHAR, catalog));
        pars.add(new QueryParam("p4", Types.VARCHAR, schema));
        executeUpdate(conn, tablesSql, pars);
    }

    /**
     * Fills a 'metadata query store' virtual table with procedure metadata for
     * the specified procedure.
     */
    public void insertProcedureMetadata(
            DbConnection conn,
            String catalog,
            String schema,
            String name,
            ProcedureParameters parameters) throws Exception
    {
        // Every procedure is recorded with type PROCEDURE.
        insertProcedure(conn, catalog, schema, name, "PROCEDURE");

        // Maps each upper-cased parameter id to a single index, so ids that differ only in case
        // collapse to one row.
        Hashtable indexById = new Hashtable();
        for (int i = 0; i < parameters.size(); i++)
        {
            String paramName = parameters.getId(i).toUpperCase();
            if (indexById.containsKey(paramName))
            {
                int existingDirection = parameters.getDirection((Integer)indexById.get(paramName));
                int newDirection = parameters.getDirection(i);
                // On a duplicate id, the earlier index is kept unless it has direction 1 and the
                // later one does not. For example, ID at 0 with direction 1 and id at 3 with
                // direction 2 keeps index 3.
                if (existingDirection == 1)
                    if (newDirection != 1)
                        indexById.put(paramName, i);
            }
            else
                indexById.put(paramName, i);
        }

        // Hashtable key order is not defined, so parameter rows go in no particular order; the
        // Ordinal column carries the position.
        Enumeration enumeration = indexById.keys();
        while (enumeration.hasMoreElements())
            insertProcedureParameter(
                    conn,
                    name,
                    parameters,
                    (Integer)indexById.get(enumeration.nextElement()));
    }

    private void insertProcedureParameter(
            DbConnection conn,
            String name,
            ProcedureParameters parameters,
            int i) throws Exception
    {
        String parametersSql = buildInsertSql(
                toTableReference(procedureParametersTableName),
                buildParameterList(procedureParametersSchema));
        ParamList pars = new ParamList();
        // ParentId joins the parameter's own catalog, schema and procedure name the same way
        // insertProcedure builds the procedure's Id.
        pars.add(new QueryParam("p0", Types.VARCHAR, parameters.getId(i)));
        pars.add(
                new QueryParam(
                        "p1",
                        Types.VARCHAR,
                        joinNameParts(
                                new String[] { parameters.getCatalog(i),
                                        parameters.getSchema(i),
                                        parameters.getProcedureName(i) })));
        pars.add(new QueryParam("p2", Types.VARCHAR, parameters.getCatalog(i)));
        pars.add(new QueryParam("p3", Types.VARCHAR, parameters.getSchema(i)));
        pars.add(new QueryParam("p4", Types.VARCHAR, parameters.getProcedureName(i)));
        pars.add(new QueryParam("p5", Types.VARCHAR, parameters.getParameterName(i)));
        pars.add(new QueryParam("p6", Types.INTEGER, parameters.getOrdinal(i) + ""));
        // Direction 1 is written as IN; every other direction value becomes INOUT.
        pars.add(
                new QueryParam(
                        "p7",
                        Types.VARCHAR,
                        parameters.getDirection(i) == 1 ? "IN" : "INOUT"));

        int sqlType = parameters.getDataType(i);
        pars.add(
                new QueryParam(
                        "p8",
                        Types.VARCHAR,
                        toSqlTypeName(parameters.getDataType(i), "varchar")));
        // p9 fills the last schema column, Scale, with the normalized type code.
        pars.add(
                new QueryParam(
                        "p9",
                        Types.INTEGER,
                        JdbcTypes.normalizeType(sqlType)));

        executeUpdate(conn, parametersSql, pars);
    }

    private void insertProcedure(
            DbConnection conn,
            String catalog,
            String schema,
            String name,
            String procedureType) throws Exception
    {
        String proceduresSql = buildInsertSql(
                toTableReference(proceduresTableName),
                buildParameterList(proceduresSchema));
        ParamList pars = new ParamList();

        // Uses the same bracketed join as table ids, so a parameter's ParentId can match this Id.
        String id = joinNameParts(new String[] { catalog, schema, name });
        pars.add(new QueryParam("p0", Types.VARCHAR, id));
        pars.add(new QueryParam("p1", Types.VARCHAR, catalog));
        pars.add(new QueryParam("p2", Types.VARCHAR, schema));
        pars.add(new QueryParam("p3", Types.VARCHAR, name));
        pars.add(new QueryParam("p4", Types.VARCHAR, procedureType));
        executeUpdate(conn, proceduresSql, pars);
    }

    /**
     * Writes three rows for each key column: the foreign-key row, a FOREIGN KEY constraint on the
     * referencing table and a constraint-column row. A key with several columns therefore yields
     * that many constraint rows sharing one Id.
     */
    private void insertForeignKey(
            DbConnection conn,
            String id,
            String fromCatalog,
            String fromSchema,
            String fromTable,
            String fromColumn,
            String toCatalog,
            String toSchema,
            String toTable,
            String toColumn,
            int ordinal) throws Exception
    {
        String foreignKeysSql = buildInsertSql(
                toTableReference(foreignKeysTableName),
                buildParameterList(foreignKeysSchema));
        ParamList pars = new ParamList();
        pars.add(new QueryParam("p0", Types.VARCHAR, id));
        // ToColumnId is the referenced column's four-part id and FromColumnId the referencing
        // column's, both in the form insertColumn uses for Id.
        pars.add(
                new QueryParam(
                        "p1",
                        Types.VARCHAR,
                        joinNameParts(
                                new String[] { toCatalog, toSchema,
                                        toTable, toColumn })));
        pars.add(
                new QueryParam(
                        "p2",
                        Types.VARCHAR,
                        joinNameParts(
                                new String[] { fromCatalog, fromSchema,
                                        fromTable, fromColumn })));
        // ConstraintId repeats the key name, which ties this row to the constraint rows written
        // below.
        pars.add(new QueryParam("p3", Types.VARCHAR, id));
        pars.add(new QueryParam("p4", Types.INTEGER, ordinal));

        executeUpdate(conn, foreignKeysSql, pars);

        String constraintsSql = buildInsertSql(
                toTableReference(constraintsTableName),
                buildParameterList(constraintsSchema));
        ParamList constraintPars = new ParamList();

        // The constraint's TableName is the referencing table's three-part id.
        constraintPars.add(new QueryParam("p0", Types.VARCHAR, id));
        constraintPars.add(
                new QueryParam(
                        "p1",
                        Types.VARCHAR,
                        joinNameParts(
                                new String[] { fromCatalog, fromSchema,
                                        fromTable })));
        constraintPars.add(new QueryParam("p2", Types.VARCHAR, id));
        constraintPars.add(
                new QueryParam("p3", Types.VARCHAR, "FOREIGN KEY"));

        executeUpdate(conn, constraintsSql, constraintPars);
        constraintPars.clear();

        String constraintColumnsSql = buildInsertSql(
                toTableReference(constraintColumnsTableName),
                buildParameterList(constraintColumnsSchema));
        constraintPars.add(new QueryParam("p0", Types.VARCHAR, id));
        constraintPars.add(new QueryParam("p1", Types.VARCHAR, id));
        constraintPars.add(
                new QueryParam(
                        "p2",
                        Types.VARCHAR,
                        joinNameParts(
                                new String[] { fromCatalog, fromSchema,
                                        fromTable, fromColumn })));

        executeUpdate(conn, constraintColumnsSql, constraintPars);
    }

    private void insertForeignKeys(DbConnection conn) throws Exception {
        DbResultSet keys = null;

        try
        {
            int nameIdx = -1;
            int catalogIdx = -1;
            int schemaIdx = -1;
            int tableIdx = -1;
            int columnIdx = -1;
            int refCatalogIdx = -1;
            int refSchemaIdx = -1;
            int refTableIdx = -1;
            int refColumnIdx = -1;

            // Runs through the source via runQuery rather than on the transaction connection, and
            // keeps only imported keys.
            keys = runQuery(
                    "SELECT * FROM sys_foreignkeys WHERE ForeignKeyType='FOREIGNKEY_TYPE_IMPORT'",
                    new ParamList());

            ColumnMetadata[] columns = keys.getColumns();
            // Columns are located by name, ignoring case. Any column that is absent keeps index
            // -1, and its value stays null for every row.
            if (columns != null)
                for (int i = 0; i < columns.length; i++)
                {
                    ColumnMetadata col = columns[i];
                    if (StringUtil.equalsIgnoreCase(
                            "CatalogName",
                            col.getName()))
                        catalogIdx = i;
                    else if (StringUtil.equalsIgnoreCase(
                            "SchemaName",
                            col.getName()))
                        schemaIdx = i;
                    else if (StringUtil.equalsIgnoreCase(
                            "TableName",
                            col.getName()))
                        tableIdx = i;
                    else if (StringUtil.equalsIgnoreCase("ColumnName",
                            col.getName()))
                        columnIdx = i;
                    else if (StringUtil.equalsIgnoreCase(
                            "ReferencedCatalogName",
                            col.getName()))
                        refCatalogIdx = i;
                    else if (StringUtil.equalsIgnoreCase(
                            "ReferencedSchemaName",
                            col.getName()))
                        refSchemaIdx = i;
                    else if (StringUtil.equalsIgnoreCase(
                            "ReferencedTableName",
                            col.getName()))
                        refTableIdx = i;
                    else if (StringUtil.equalsIgnoreCase(
                            "ReferencedColumnName",
                            col.getName()))
                        refColumnIdx = i;
                    else if (StringUtil.equalsIgnoreCase(
                            "ForeignKeyName",
                            col.getName()))
                        nameIdx = i;
                }

            // seq is the column's place within its key: it starts again at 0 for each key.
            int seq = 0;
            String lastId = null;
            while (keys.next())
            {
                String id = null;
                String catalog = null;
                String schema = null;
                String table = null;
                String column = null;
                String refCatalog = null;
                String refSchema = null;
                String refTable = null;
                String refColumn = null;

                if (nameIdx != -1)
                    id = (String)keys.getValue(nameIdx);
                if (catalogIdx != -1)
                    catalog = (String)keys.getValue(catalogIdx);
                if (schemaIdx != -1)
                    schema = (String)keys.getValue(schemaIdx);
                if (tableIdx != -1)
                    table = (String)keys.getValue(tableIdx);
                if (columnIdx != -1)
                    column = (String)keys.getValue(columnIdx);
                if (refCatalogIdx != -1)
                    refCatalog = (String)keys.getValue(refCatalogIdx);
                if (refSchemaIdx != -1)
                    refSchema = (String)keys.getValue(refSchemaIdx);
                if (refTableIdx != -1)
                    refTable = (String)keys.getValue(refTableIdx);
                if (refColumnIdx != -1)
                    refColumn = (String)keys.getValue(refColumnIdx);

                // seq restarts only when the key name changes, so the rows of one key must arrive
                // consecutively; names FK1, FK1, FK2 give ordinals 0, 1, 0.
                if (!StringUtil.isEqual(id, lastId)) {
                    seq = 0;
                    lastId = id;
                }
                insertForeignKey(
                        conn,
                        id,
                        catalog,
                        schema,
                        table,
                        column,
                        refCatalog,
                        refSchema,
                        refTable,
                        refColumn,
                        seq++);
            }
        }
        finally
        {
            // Closed even when an insert fails partway through.
            if (keys != null)
                keys.close();
        }
    }

    private void executeUpdate(DbConnection conn, String query, ParamList pars)
            throws Exception
    {
        DbStatement statement = null;
        DbResultSet resultSet = null;

        try
        {
            // Each update parses its SQL and opens a fresh statement; the finally block closes the
            // result and statement even if execution throws.
            statement = conn.createStatement(
                    new StatementRequest(
                            QueryDescriptor.parse(query),
                            1, null, null));
            resultSet = conn.execute(statement, pars, 0);
        }
        finally
        {
            if (resultSet != null)
                resultSet.close();
            if (statement != null)
                statement.close();
        }
    }

    private DbResultSet runQuery(String query, ParamList pars)
            throws Exception
    {
        // Runs the query against the source in mode 1, not on a DbConnection.
        return new SqlQueryBuilder().withSource(source, 1, query)
                .run(pars);
    }

    private ObjectName toTableReference(String name)
    {
        return new ObjectName(name);
    }

    private static String joinNameParts(String[] parts)
    {
        StringBuilder builder = new StringBuilder();

        // Blank parts are skipped and each kept part is wrapped in brackets, e.g. null, dbo,
        // Orders gives [dbo][Orders]. If every part is blank the result is an empty string.
        for( int i = 0; i < parts.length; i++)
            if (!StringUtil.isBlank(parts[i]))
                builder.append("[").append(parts[i]).append("]");

        return builder.toString();
    }

    private static boolean isAutoGenerated(int i, ColumnMetadataTable columns)
            throws MailChimpException
    {
        // True when the column is auto-increment or computed; stored as IsDbGenerated.
        return columns.isAutoIncrement(i) || columns.isComputed(i);
    }

    private static String formatName(ObjectName name) throws Exception {
        // Created on the first call and reused by every later one.
        if (serializer == null)
            serializer = SqlSerializer.create();
        return serializer.quoteName(name);
    }

    private static ColumnDef newColumnDef(
            String name,
            String dataType,
            boolean required,
            int size)
    {
        ColumnDef column = new ColumnDef();
        column.name = name;
        column.dataType = dataType;
        column.required = required;
        // A size of 0 leaves the size unset; any other value is stored as text, e.g. 200 becomes
        // "200".
        if( size != 0 )
            column.size = size + "";
        return column;
    }

    private static ExprList<Expr> buildParameterList(ColumnDef[] schema)
    {
        ExprList<Expr> params = new ExprList<Expr>();
        // Column i gets the literal @p followed by i, e.g. the third column gets @p2, which
        // matches QueryParam p2 in the insert methods.
        for (int i = 0; i < schema.length; i++)
            params.add(new ColumnExpr(schema[i].name, new LiteralExpr("@p"+i)));

        return params;
    }

    /**
     * The SQL text comes from SqlSerializer rendering an INSERT into the given table. Its
     * columns are the name/value pairs from buildParameterList.
     */
    private static String buildInsertSql(ObjectName name, ExprList<Expr> columns) throws Exception
    {
        InsertBuilder insert = new InsertBuilder(null);
        insert.setTable(name);
        insert.setColumns(columns);

        SqlSerializer ser = SqlSerializer.create();
        ser.append(insert);
        return ser.build();
    }

    private static String toSqlTypeName(int sqlType, String fallback) throws MailChimpException
    {
        // Maps java.sql.Types codes to type names, e.g. DOUBLE to real and TIMESTAMP to datetime.
        // Any code not listed returns the fallback, which every caller passes as varchar.
        switch (sqlType)
        {
            case 66647:
                return "uuid";
            case Types.VARCHAR:
                return "varchar";
            case Types.INTEGER:
                return "int";
            case Types.DECIMAL:
                return "decimal";
            case Types.DOUBLE:
                return "real";
            case Types.FLOAT:
                return "float";
            case Types.BINARY:
                return "binary";
            case Types.DATE:
                return "date";
            case Types.TIME:
                return "time";
            case Types.TIMESTAMP:
                return "datetime";
            case Types.SMALLINT:
                return "smallint";
            case Types.TINYINT:
                return "tinyint";
            case Types.BIGINT:
                return "bigint";
            case Types.BOOLEAN:
                return "bool";
        }
        return fallback;
    }
}
