/*
 * Runs one SQL-style statement against the MailChimp REST API. execute reads the table, operation
 * and filters, builds the request resource and properties, and then runs a GET, insert, update or
 * delete through the context. Query responses arrive row by row in processRow, which adds resolved
 * path inputs, nulls placeholder dates, counts rows for paging and emits each row. For writes, the
 * response row is held and turned into an affected-rows result by finishWrite. buildResource fills
 * the resource template from filters, statement values, the shared cache or a resolver, and
 * records what it used so that processRow can echo it.
 */
package LormeNex;

import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MailChimpTableQuery extends BaseQuery implements QueryExecutor, ResponseSource
{
  /**
   * Rows requested per page. execute resets it from the pagesize property and, for queries, lowers
   * it to a positive statement limit.
   */
  private int pageSize = 1000;
  /**
   * Rows counted by processRow in the current page; for ListMemberTags_ tables it counts members
   * instead. execute sets it to zero before each request.
   */
  private int pageRowCount = 0;
  /**
   * Offset of the first row of this page, taken from the rows@next parameter. It keeps its
   * previous value when that parameter is absent.
   */
  private int rowOffset = 0;
  /**
   * MemberId of the previous row, so that consecutive tag rows of one member are counted once.
   */
  private String lastMemberId;
  private ColumnMetadataTable columns;
  /**
   * Maps each placeholder column filled by buildResource to its value. processRow copies these
   * onto every result row.
   */
  private Hashtable resolvedInputs = new  Hashtable();
  private ConnectionProperties connection;
  /**
   * Last row received during a write. finishWrite treats null as meaning the service returned no
   * row.
   */
  private ResponseListener pendingListener = null;
  /**
   * True for tables whose names start with ListMemberTags_; their rows are tags nested under
   * members.
   */
  private boolean listMemberTags;
  /**
   * True only for the table named exactly ListMemberTags. In that case finishWrite reports one
   * affected row even when no response row arrived.
   */
  private boolean listMemberTagsTable;
  private boolean mailchimpQuery;
  private boolean usingTransactionalApi;
  private QueryDescriptor query;


  @Override
  public void execute(ExecutionContext context)
    throws MailChimpException
  {
    initialize( context);
    connection = ( ConnectionProperties) context.getAttribute("connection");

    // SupportEnhancedSQL defaults to true. It makes 404 responses and missing update targets yield
    // zero rows instead of errors.
    boolean supportsEnhancedSql = StringUtil.toBoolean(connection.getProperty("SupportEnhancedSQL"),true);
    boolean includeCustomFields = StringUtil.toBoolean(connection.getProperty("IncludeCustomFields"),false);
    query = ( QueryDescriptor) context.getAttribute("query");
    String tableName = query.getStatement().getTableName();
    listMemberTags = StringUtil.startsWith( tableName,"ListMemberTags_",true);
    listMemberTagsTable = StringUtil.equalsIgnoreCase(tableName,"ListMemberTags");


    String operation = properties.get("operation");
    mailchimpQuery = StringUtil.equalsIgnoreCase( operation,"mailchimpQuery");

    pageRowCount = 0;
    try{
	// A value above 1000 throws, and the catch rewrites that error into the Invalid Pagesize
	// message with the raw property text.
	pageSize = StringUtil.toInt( connection.getProperty("pagesize"),1000);
    	if ( pageSize > 1000)
	  throw new MailChimpException("MailChimpError","Page size must be 1000 or less.");
    }
    catch(MailChimpException ex){
	throw new MailChimpException("MailChimpError","Invalid Pagesize: [" + connection.getProperty("pagesize") + "]");
    }

    // A follow-up page call passes rows@next, the offset published by processRow. That value
    // becomes both the request offset property and rowOffset.
    if(!StringUtil.isEmpty(context.getParameter("rows@next"))){
	String nextRows = context.getParameter("rows@next");
	properties.set( "offset",nextRows);
	rowOffset = StringUtil.toInt( nextRows,0);
    }

    if (mailchimpQuery)
    {
      // A positive LIMIT smaller than the page size caps the page, and the call returns without a
      // request once the offset reaches the limit. For example, LIMIT 250 with pagesize 1000 asks
      // for 250 rows at offset 0, and a follow-up at offset 250 stops.
      int limit = ( query.getPaging()).getLimit();
      if ((limit > 0) && (limit < pageSize)){
	pageSize = limit;
      }

      if ((limit > 0) && (rowOffset >= limit)) {
	return;
      }
    }

    //Keep the listid for later queries
    if(!StringUtil.isEmpty(QueryInputResolver.getWhereValue(query.getStatement().getWhere(),"listid")) )
      ListIdStore.put( credentials,"listid",QueryInputResolver.getWhereValue(query.getStatement().getWhere(),"listid"));


    try
    {
      // Column metadata drives the field lists, resource placeholders, update merging and date
      // cleanup. Any lookup failure is rethrown as a MailChimpException with a described message.
      columns = QueryInputResolver.getColumns( context,credentials.getUser(),credentials.getPassword(), tableName);
    }
    catch (Exception e)
    {
      throw new MailChimpException("", ExceptionMessages.describe( e));
    }

    ResultFilter resultFilter = new ResultFilter( columns,null,supportsEnhancedSql);




    // These checks run after the column lookup, so an empty table name reaches getColumns first.
    if (StringUtil.isEmpty( tableName)) {
      throw new MailChimpException("MailChimpError", "No table specified");
    }
    if (StringUtil.isEmpty( operation)) {
      throw new MailChimpException("MailChimpError", "No operation specified");
    }

    // The xpath segment names the repeating JSON element. It is fixed for list tables and
    // otherwise comes from the configured xpath property.
    String xpath = getXpathSegment(tableName);
    properties.set( "xpath",xpath);
    properties.set( "subRepeatElementXPaths",getTagsPath());
    properties.set( "query:table", tableName);
    properties.set( "tablename",tableName);
    properties.set( "connectionobject",connection.getProperty("connectionobject"));

    String resourceName = properties.get("resource");

    // Loading the statement yields the filters keyed by column name. They feed request bodies, ids
    // and resource placeholders.
    resultFilter.load(query);
    Hashtable filterValues = resultFilter.getFilters();

    // Both transactional tables need the TransactionalAPIKey property. The flag also switches
    // buildResource to the table's own resource and stops processRow from publishing a next
    // offset.
    if (StringUtil.equalsIgnoreCase( tableName,"TransactionalMessages") || StringUtil.equalsIgnoreCase( tableName,"TransactionalMessageContent"))
    {
      if ( StringUtil.isEmpty(properties.get("transactionalapikey"))){
	throw new MailChimpException("MailChimp", "Set Connection property TransactionalAPIKey to retrieve results from this table.");
      }
      usingTransactionalApi=true;
    }

    properties.set( "usetransactionalapi",usingTransactionalApi + "");


    // Set body for transactional request
    if ( usingTransactionalApi)
    {
      // Transactional requests send a JSON body that carries the key, and their error text is read
      // from /json/message.
      JsonBodyBuilder body = new JsonBodyBuilder();

      properties.set( "errormessagepath","/json/message");
      body.add( "json/key",properties.get("transactionalapikey"), JsonValueType.STRING);

      if ( StringUtil.equalsIgnoreCase(tableName,"TransactionalMessages")) {

	// Without date filters, the range ends now and starts at now adjusted by -2. A DateTo alone
	// moves both ends, with the start at DateTo adjusted by -2. An explicit DateFrom always sets
	// the start.
	DateValue fromDate=DateValue.now();
	fromDate.adjust( -2);
	DateValue toDate=DateValue.now();


	if ( filterValues.containsKey("dateto")){
	  toDate = DateValue.parse( (( FilterValue)filterValues.get("dateto")).getValue(),false,true);
	    if( !filterValues.containsKey("datefrom")){
	      fromDate=DateValue.parse( (( FilterValue)filterValues.get("dateto")).getValue(),false,true);
	      fromDate.adjust(-2);
	    }
	}
	if ( filterValues.containsKey("datefrom")){
	  fromDate = DateValue.parse( (( FilterValue)filterValues.get("datefrom")).getValue(),false,true);
	}

	// An inverted range is rejected before any request is made; equal dates pass.
	if ( fromDate.getTime() > toDate.getTime() )
	  throw new MailChimpException("MailChimp", "Column: DateFrom value should  be less than DateTo.");


	body.add( "json/date_from",fromDate.format("yyyy-MM-dd"), JsonValueType.STRING);
	body.add( "json/date_to",toDate.format("yyyy-MM-dd"), JsonValueType.STRING);
	// The page size is sent as the result limit of the message search.
	body.add( "json/limit",""+pageSize, JsonValueType.NUMBER);
      }
      else if ( StringUtil.equalsIgnoreCase(tableName,"TransactionalMessageContent") ){
	// Message content is fetched by id only, so the Id filter is mandatory.
	if(!filterValues.containsKey("id")){
	  throw new MailChimpException("MailChimp", "Column: Id is required.");
	}

	body.add( "json/id", ( ( FilterValue)filterValues.get("id")).getValue(), JsonValueType.STRING);
      }

      properties.set( "postdata", body.toString());


    }

    // A listmembers query with no filters falls back to the list id saved by an earlier query. The
    // finally block removes the listid entry from the context's store even when the lookup throws.
    if (( StringUtil.equalsIgnoreCase( tableName,"listmembers")) && ( filterValues.size() == 0))
    {
      try
      {
	String listId = ( String)ListIdStore.get( credentials,"listid");
	if (!StringUtil.isEmpty( listId)) {
	  filterValues.put("listid", new FilterValue("listid", listId, ComparisonOperator.EQUAL, new ColumnMetadata("listid", "listid")));
	}
      }
      finally
      {
	ListIdStore.forContext( context).remove( "listid");
      }
    }

    // An empty or null resource, such as one with an unresolvable placeholder, ends execute
    // without a request or a row.
    String newResource = buildResource(resourceName, tableName, filterValues, mailchimpQuery);
    if (StringUtil.isEmpty( newResource)) {
      return;
    }

    properties.set( "resource",newResource);

    StringBuilder fields = new StringBuilder();
    StringBuilder columnNames = new StringBuilder();
    StringBuilder columnXpaths = new StringBuilder();
    StringBuilder aggregates = new StringBuilder();
    StringBuilder aggregateXpaths = new StringBuilder();
    SelectList selectList = query.getStatement().getSelectList();

    String id = "";

    // ListMergeFields tables identify a row by the mergeid filter and all other tables by id. An
    // empty id selects a list request (multiItem), and a non-empty one selects a single item.
    FilterValue idFilter = (FilterValue)filterValues.get(StringUtil.startsWith(tableName, "ListMergeFields", true) ? "mergeid" : "id");
    if (idFilter != null) {
      id = idFilter.getValue();
    }

    properties.set("id", id);

    if (mailchimpQuery)
    {
      boolean multiItem = StringUtil.isEmpty(id);


      // A missing select list, SELECT * or any ListMemberTags_ table requests every column.
      // Otherwise each selected column is added in select order.
      if ((selectList == null) || ( (selectList.size() > 0) && (((SelectItem)selectList.get(0)).getName().equals("*"))) || listMemberTags){
	buildFields(fields, columnNames, columnXpaths, aggregates, aggregateXpaths, xpath, "*", multiItem);
      }
      else {

	for (SelectItem item : selectList){
	  buildFields(fields, columnNames, columnXpaths, aggregates, aggregateXpaths, xpath, item.getName(), multiItem);
        }
      }

      if ( includeCustomFields && StringUtil.equalsIgnoreCase(tableName, "listmembers"))
      {
	// Custom fields are requested as the whole merge_fields object of each member.
	fields.append(",members.merge_fields");
      }

      // Field lists are lowercased for the request, while column names keep their case for mapping
      // response values.
      properties.set( "fields", fields.toString().toLowerCase());
      properties.set( "columns", columnNames.toString());
      properties.set( "columnxpaths", columnXpaths.toString());

      properties.set( "aggregates", aggregates.toString().toLowerCase());
      properties.set( "aggregatexpaths", aggregateXpaths.toString());
      properties.set( "multiitemresponse", multiItem ? "true" : "false");

      properties.set("offset",""+rowOffset); // Start reading data from row:offset.
      properties.set("count",""+pageSize); // set page size.


      try{
	// Passing this as the response source routes each returned row to processRow.
	context.runRequest( new GetRequest(),properties,this);
      }
      catch(MailChimpException ex){
	// With enhanced SQL, a 404 is swallowed and gives an empty result instead of an error.
	if(StringUtil.errorMessage(ex).contains("404 Not Found") && supportsEnhancedSql){
	}
	else{
	  throw ex;
	}
      }
    }
    else if (operation.equals("mailchimpAdd"))
    {
      properties.set( "multiitemresponse", "false");
      buildFields(fields, columnNames, columnXpaths, aggregates, aggregateXpaths, xpath, "*", false);
      properties.set( "fields", fields.toString().toLowerCase());
      properties.set( "columns", columnNames.toString());
      properties.set( "columnxpaths", columnXpaths.toString());

      properties.set( "aggregates", aggregates.toString().toLowerCase());
      properties.set( "aggregatexpaths", aggregateXpaths.toString());
      // The INSERT values become the request body; an empty body means the statement produced
      // nothing to send.
      String postData = resultFilter.buildInsertData( query);
      if (StringUtil.isEmpty( postData)) {
	throw new MailChimpException("MailChimp", "Failed to generate post data for INSERT.");
      }

      properties.set( "postdata", postData);

      context.runRequest( new InsertRequest(),properties, this);

      // finishWrite turns the response row, if any, into the affected-rows result.
      finishWrite();
    }
    else if (operation.equals("mailchimpUpdate"))
    {
      try
      {
	properties.set( "multiitemresponse", "false");
	buildFields( fields, columnNames, columnXpaths, aggregates, aggregateXpaths, xpath, "*", false);
	resultFilter.loadUpdate(query);

	StringBuilder whereBuilder = new StringBuilder();
	// The current record is fetched by a SELECT on every key column that has a value in
	// properties, with single quotes doubled. For example, keys id 7 and listid L1 give [id]='7'
	// AND [listid]='L1'.
	for (int i = 0; i < columns.getCount(); i++)
	{
	  ColumnMetadata column = columns.get( i);
	  if ( column.isKey())
	  {
	    String name = column.getName();
	    String keyValue = properties.get( name);
	    if (!StringUtil.isEmpty( keyValue)) {
	      if( whereBuilder.length() > 0 ) whereBuilder.append("AND ");
	      whereBuilder.append("[").append( name).append("]='").append( keyValue.replace("'", "''")).append("' ");
	    }
	  }

	}
	// The SELECT runs on the same connection, and its first row supplies the current values that
	// the update body is merged from.
	QueryResult queryResult = new QueryBuilder().prepare(connection, 1, "SELECT * FROM ["+tableName+"] WHERE "+whereBuilder.toString()).execute(new ResultMapper());
	ColumnMetadata[] queryColumns = queryResult.getColumns();
	// Maps lowercased result column names to their index. It is filled only when a row exists.
	Hashtable indexByName = new Hashtable();
	if (queryResult.next()){
	  for (int i = 0; i < queryResult.getColumnCount(); i++)
	  {
	    indexByName.put(queryColumns[i].getName().toLowerCase(), i);
	  }
	}
	else{
	  // When there is no current record, enhanced SQL reports a non-query with zero affected rows.
	  // Otherwise the update fails, naming the id and the table.
	  if(supportsEnhancedSql){
	    context.getResultRow().reset("*");
	    context.getResultRow().set("@isnonquery","true");
	    context.getResultRow().set("@affectedrows","0");
	    context.emitRow();
	    return;
	  }
	  else{
	    throw new MailChimpException("MailChimp", StringUtil.format("No record found with id '{0}' on the table '{1}'.", new String[] { id,tableName }));
	  }
	}

	JsonBodyBuilder body = new JsonBodyBuilder();
	// The names in the statement's SET list, lowercased so that membership tests ignore case.
	String[] names = StringUtil.split( resultFilter.getSetColumns(query.getStatement()),true);
	Vector nameSet = new Vector();
        for (String value : names) {
          nameSet.add(value.toLowerCase());
        }
	// Each writable non-key column is merged from its current value and any new value from the
	// filters before it is added to the JSON body.
	for (int i = 0; i < columns.getCount(); i++)
        {
	  ColumnMetadata column = columns.get( i);
	  if ((!column.isKey() )&& (!column.isReadOnly())) {
	    String name = column.getName();
	    Object o = indexByName.containsKey(name.toLowerCase()) ? queryResult.getValue(StringUtil.toInt(indexByName.get(name.toLowerCase()).toString(), 0)) : null;
	    String currentValue = o == null ? null : o.toString();
	    String newValue = null;
	    if (filterValues.get(name) != null) {
	      newValue = ( (FilterValue)filterValues.get(name)).getValue();
	    }

	    // A column whose name contains * always keeps its current value.
	    if (name.contains("*")) {
	      newValue = currentValue;
	    }

	    boolean aggregate = StringUtil.toBoolean( column.getProperty("other:aggregate"), false);
	    int type = column.getType();
	    // Date columns (DATE and TIMESTAMP) whose current value starts with "0001-01-01" and have no
	    // new value are skipped entirely.
	    if (((type != Types.DATE) && ( type != Types.TIMESTAMP)) || (!StringUtil.isEmpty( newValue)) || ((currentValue == null) || (!currentValue.startsWith("0001-01-01"))))
	    {
	      // Date and timestamp values on both sides are normalized to yyyy-MM-dd before they are
	      // compared or sent.
	      if (type != Types.DOUBLE) {
	        if ((type == Types.DATE) || ( type == Types.TIMESTAMP))
	        {
		  if (!StringUtil.isEmpty( currentValue)) {
		    currentValue = DateValue.parse(currentValue, false, true).format("yyyy-MM-dd");
		  }
		  if (!StringUtil.isEmpty( newValue)) {
		    newValue = DateValue.parse(newValue, false, false).format("yyyy-MM-dd");
                  }

                }
              }
	      // Outside the campaigns table, a required column with neither a current nor a new value
	      // stops the update with an error.
	      if ((!StringUtil.equalsIgnoreCase( tableName,"campaigns")) && (StringUtil.toBoolean( column.getProperty("required"), false)) && (StringUtil.isEmpty( currentValue)) && (StringUtil.isEmpty( newValue))) {
                throw new MailChimpException("MailChimp", StringUtil.format("A value for the column [{0}] is required to update {1}.", new String[] { name, tableName }));
              }

	      if ((currentValue != null) || (newValue != null))
	      {
	        String value;
	        if (( currentValue != null) && ( nameSet.contains( name.toLowerCase()))) {
	          value = "";
	        }
                else if (newValue != null) {
	          value = newValue;
                }
                else {
	          value = currentValue;
                }

	        // An entry is written when there is something to send or when the column had a value
	        // before, so clearing a previously set column still sends it.
	        if ((!StringUtil.isEmpty( value)) || (!StringUtil.isEmpty(currentValue)))
	        {
	          // Aggregate columns are sent as JSON objects and booleans as lowercased JSON
	          // booleans. Integer, bigint and double columns are sent as numbers, and everything
	          // else as strings, each at /json/ plus the column's jsonpath.
	          int jsonType = JsonValueType.STRING;
	          if (aggregate) {
	            jsonType = JsonValueType.OBJECT;
                  }
                  else if ( type == Types.BOOLEAN) {
                    jsonType = JsonValueType.BOOLEAN;
                    value = value.toLowerCase();
                  }
                  else if ((type == Types.INTEGER) || (type == Types.DOUBLE) || ( type == Types.BIGINT)) {
                    jsonType = JsonValueType.NUMBER;
                  }
                  body.add( "/json/" + column.getProperty( "other:jsonpath"), value, jsonType);
                }
              }
            }
          }
        }
	properties.set("fields", fields.toString().toLowerCase());
        properties.set( "columns", columnNames.toString());
        properties.set( "columnxpaths", columnXpaths.toString());

        properties.set( "aggregates", aggregates.toString().toLowerCase());
        properties.set( "aggregatexpaths", aggregateXpaths.toString());

        properties.set( "postdata", body.toString());
        try{
          context.runRequest( new UpdateRequest(),properties,this);
          finishWrite();
        }
        catch(MailChimpException ex){
	  // With enhanced SQL, a 404 on the update yields a non-query row with zero affected rows, the
	  // same as a missing record.
	  if(StringUtil.errorMessage(ex).contains("404 Not Found") && supportsEnhancedSql ){
	    context.getResultRow().reset("*");
	    context.getResultRow().set("@isnonquery","true");
	    context.getResultRow().set("@affectedrows","0");
	    context.emitRow();
	    return;
	  }
	  else{
	    throw ex;
	  }
        }
      }
      catch (Exception e)
      {
        // Every failure in the update path, including MailChimpExceptions raised above, is
        // rewrapped with a described message.
        throw new MailChimpException("", ExceptionMessages.describe( e));
      }
    }
    else if (operation.equals("mailchimpDelete"))
    {
      // A delete targets a single item, so an id is required.
      if (StringUtil.isEmpty( id)) {
	throw new MailChimpException("MailChimp", "The id must be specified to perform a DELETE");
      }
      try{
	String affected = "1";
	try{
	  // The delete request yields no rows. A RequestException counts as zero affected rows rather
	  // than an error, and success counts as one.
	  context.runRequestWithoutResult( new DeleteRequest(),properties);
	}
	catch (RequestException ex){
	  affected = "0";
	}
	context.setOutput( "@affectedrows",affected);
	context.emitRow();
      }
      catch(MailChimpException ex){
	// With enhanced SQL, a 404 on delete also means zero affected rows.
	if(StringUtil.errorMessage(ex).contains("404 Not Found") && supportsEnhancedSql) {
	  context.getResultRow().reset("*");
	  context.getResultRow().set("@isnonquery","true");
	  context.getResultRow().set("@affectedrows","0");
	  context.emitRow();
	  return;
	}
	else{
	  throw ex;
	}
      }
      
    }
    else
    {
      // An operation matching none of the four branches is rejected. Only the query name is
      // matched ignoring case.
      throw new MailChimpException("MailChimp", "Invalid operation [" + operation + "]");
    }
  }


  private String getTagsPath() {
    // ListMemberTags_ rows repeat over the tags array nested in each member.
    if (listMemberTags){
      return "/json/members/tags";
    }

    return null;
  }

  private void buildFields(StringBuilder fields, StringBuilder columnNames, StringBuilder columnXpaths, StringBuilder aggregates, StringBuilder aggregateXpaths, String xpath, String columnName, boolean multiItem)
    throws MailChimpException
  {
    // Appends to all five builders, which persist across the calls for each select item. A
    // separator is added only when a builder already has content.
    for (int i = 0; i < columns.getCount(); i++)
    {
      ColumnMetadata column = columns.get( i);
      if (!StringUtil.isEmpty("other:internalname"))
      {
        // A specific column name matches ignoring case, while * takes every column.
        if ((!columnName.equals("*")) && (!columnName.toLowerCase().equals(column.getName().toLowerCase()))) {
	  continue;
	}

	if (fields.length() > 0) {
	    fields.append(",");
	}

	// For list requests the field is prefixed by the repeat element. For example, xpath members
	// and jsonpath merge_fields/FNAME give members.merge_fields.FNAME.
	fields.append(multiItem ? xpath + "." : "").append(column.getProperty("other:jsonpath").replace('/', '.'));

	// Aggregate columns go to their own name and path lists. Both lists are kept in the same order
	// so that each name lines up with its path.
	if (StringUtil.toBoolean(column.getProperty("other:aggregate"), false))
	{
	  if (aggregates.length() > 0) {
	    aggregates.append(",");
	  }
	  if (aggregateXpaths.length() > 0) {
	    aggregateXpaths.append(",");
	  }

	  aggregates.append(column.getName());
	  aggregateXpaths.append(column.getProperty("other:jsonpath"));
	}
	else
	{
	  if (columnNames.length() > 0) {
	    columnNames.append(",");
	  }
	  if (columnXpaths.length() > 0) {
		columnXpaths.append(",");
	  }

	  columnNames.append(column.getName());
	  columnXpaths.append(column.getProperty("other:jsonpath"));
	}
      }
    }
  }

  private String buildResource(String resource, String tableName, Hashtable<String, FilterValue> filters, boolean mailchimpQuery)
    throws MailChimpException
  {
    String newResource = resource == null ? "" : resource;

    String lowerTable = tableName.toLowerCase();


    // Tag and transactional tables look up their table entry and use the first one. Transactional
    // tables take its resource and xpath, while tag tables build lists/<ListId>/members from its
    // ListId.
    if (listMemberTags || usingTransactionalApi)
    {
      MailChimpListInfo[] listInfos;
      try
      {
	listInfos = connection.getTables( credentials.getUser(),credentials.getPassword(), tableName);
      }
      catch (Exception e)
      {
        throw new MailChimpException("", ExceptionMessages.describe( e));
      }
      if (listInfos.length < 1) {
        throw new MailChimpException("", StringUtil.format("Table [{0}] not found.", new String[] { tableName }));
      }

      if ( usingTransactionalApi){
	newResource=listInfos[0].getProperty("resource");
	properties.set("xpath",listInfos[0].getProperty("xpath"));
      }
      else{
	String key = StringUtil.format("lists/{0}", new String[] { listInfos[0].getProperty("ListId") });
	newResource = key + "/members";
      }

    }
    else if ((lowerTable.startsWith("listmembers_")) || (lowerTable.startsWith("listmergefields_")))
    {

      // List tables are resolved by matching their name against every list. A match gives
      // lists/<ListId>/members or lists/<ListId>/merge-fields, and no match leaves the configured
      // resource.
      MailChimpListInfo[] listInfos;
      try
      {
	listInfos = connection.getLists( credentials.getUser(),credentials.getPassword(),null);
      }catch (Exception e){
        throw new MailChimpException("", ExceptionMessages.describe( e));
      }

      for (MailChimpListInfo listInfo : listInfos) {
        if ( listInfo.getName().equalsIgnoreCase(tableName)) {
          newResource = StringUtil.format("lists/{0}", new String[] { listInfo.getProperty("ListId") });

          if (lowerTable.startsWith("listmembers_")) {
	    return newResource + "/members";
          }
          if (lowerTable.startsWith("listmergefields_")) {
	    newResource += "/merge-fields";
          }
          return newResource;
        }
      }
    }
    else
    {
      // Each {key} in the template is replaced by a value for the column whose jsonpath equals
      // key. For example, with column jsonpath list_id and filter value L1,
      // lists/{list_id}/members becomes lists/L1/members.
      while (newResource.indexOf("{") > 0)
      {
        int start = newResource.indexOf("{");
        String key = newResource.substring(start + 1, newResource.indexOf("}", start));

        String columnName = "";
        String jsonPath = "";
        for (int i = 0; i < columns.getCount(); i++)
        {
          ColumnMetadata column = columns.get( i);
          jsonPath = column.getProperty("other:jsonpath");

          if ((jsonPath.toLowerCase()).equals( key.toLowerCase()))
          {
            columnName = column.getName();
            break;
          }
        }

        // A placeholder without a matching column cannot be filled, so the build fails.
        if (columnName.equals("")) {
          throw new MailChimpException("MailChimp Error", "Failed to build resource from inputs");
        }

        if (mailchimpQuery)
        {
          // For queries, a required placeholder column must be filtered in the statement. Other
          // operations may fill it from the sources below.
          if ((!filters.containsKey( columnName.toLowerCase())) && (StringUtil.toBoolean(( columns.find(columnName)).getProperty("required"), false))) {
            throw new MailChimpException("MailChimp Error", "Column " + columnName+" is required when querying " + tableName +" table.");
          }

        }

        String value;
        // Sources are tried in order: filter, WHERE value, select-list value, shared cache, then
        // the resolver. Values found after the filter are stored in the cache for later
        // statements.
        if ( filters.containsKey( columnName.toLowerCase())) {
          value = filters.get( columnName.toLowerCase()).getValue();
        }
        else
        {
	  if ( QueryInputResolver.getWhereValue(query.getStatement().getWhere(),columnName) != null ){
	    value=QueryInputResolver.getWhereValue( query.getStatement().getWhere(),columnName);
	    cache.setAttribute( columnName, value);
	  }
	  else if ( QueryInputResolver.getSelectValue( query.getStatement().getSelectList(),columnName) != null){
	    value=QueryInputResolver.getSelectValue( query.getStatement().getSelectList(),columnName);
	    cache.setAttribute(columnName, value);
	  }
	  else if ( cache.getAttribute( columnName ) != null){
	    value = ( String)cache.getAttribute(columnName);
	  }
	  else{
	    value = new ResourceBuilder().resolve(cache,properties,columnName,jsonPath,tableName,( connection.getSettings()),filters);
	    // An unresolved value returns null, which makes execute end without output.
	    if ( StringUtil.isEmpty( value)){
	      return null;
	    }
	    properties.set(columnName,value);
	    cache.setAttribute( columnName, value);
	  }
	}

        // replace fills every occurrence of the same placeholder, and the value is remembered so
        // processRow can echo it.
        newResource = newResource.replace("{" + key + "}", value);
	resolvedInputs.put(columnName,value);
      }
    }
    return newResource;
  }

  private String getXpathSegment(String tableName)
    throws MailChimpException
  {
    String lowerName = tableName.toLowerCase();

    // List member and tag tables repeat over members and merge-field tables over merge_fields.
    // Other tables use the configured xpath.
    if ((lowerName.startsWith("listmembers_"))||listMemberTags) {
      return "members";
    }
    if (lowerName.startsWith("listmergefields_")) {
      return "merge_fields";
    } else {
      return properties.get( "xpath");
    }

  }

  private void finishWrite() throws MailChimpException
  {
    // When no response row arrived, only the ListMemberTags table reports one affected row and all
    // others report zero.
    if (pendingListener == null)
    {
      if ( listMemberTagsTable )
	cache.setOutput( "@affectedrows", "1");
      else
	cache.setOutput( "@affectedrows", "0");

      cache.emitRow();
      return;
    }

    // When there is a response row, an affected-rows row is emitted first. The response values are
    // then copied onto the result row and emitted as a second row.
    cache.setOutput( "@affectedrows", "1");
    cache.emitRow();
    StringUtil.copyRow(pendingListener, cache.getResultRow(), false);
    cache.emitRow();
  }





  @Override
  public String getDescription()
  {
    return "";
  }

  @Override
  public void processRow(ResponseListener listener) throws MailChimpException
  {
    // Query rows are enriched and emitted at once. During writes only the latest row is kept, for
    // finishWrite.
    if ( mailchimpQuery)
    {
      Enumeration enumeration = resolvedInputs.keys();
      while ( enumeration.hasMoreElements()){
	String key = ( String)enumeration.nextElement();
	  // Each row carries the placeholder inputs used to build the resource, so values that appear
	  // only in the path still show in the result.
	  listener.set(key,""+resolvedInputs.get(key));
      }
      // A ListMemberTags_ page is a page of members, so the tag rows of one member count once.
      if (!listMemberTags || !StringUtil.equalsIgnoreCase(listener.get("MemberId"), lastMemberId))
	pageRowCount++;
      lastMemberId = listener.get("MemberId");
      // After each full page the next offset is published, for example 1000 rows (members for
      // ListMemberTags_) at offset 0 gives "1000". The transactional API has no offset, so its one
      // page is all.
      if (!usingTransactionalApi && pageRowCount % pageSize == 0) {
	cache.setOutput("rows@next", "" + (rowOffset + pageRowCount));
      }
      for (int i = 0; i < columns.getCount(); i++)
      {
	ColumnMetadata column = columns.get( i);
	String name = column.getName();
	String value = listener.get( name);

	// Date and timestamp values that are empty or start with -001-11-30 are returned as null
	// rather than as text.
	if (((column.getType() == Types.DATE) || (column.getType() == Types.TIMESTAMP)) &&
	  (value != null) && ((value.equals("")) || (value.startsWith("-001-11-30")))) {
	  listener.set( name, null);
	}
      }

      // A ListMemberTags_ row is emitted only when it has a tag name. Members without tags
      // therefore add no row, though they still count toward the page.
      if ( listMemberTags){
	  if(!StringUtil.isEmpty(listener.get( "name"))) {
	    cache.emitRow();
	  }
      }
      else{
	  cache.emitRow();
      }

    }
    else {
	pendingListener = listener;
    }

  }

}
