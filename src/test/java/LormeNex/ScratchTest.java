package LormeNex;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import stub.MailChimpStub;
class ScratchTest {
	DbResultSet run(MailChimpStub stub, String more, String sql) throws Exception {
		Properties p = new Properties();
		p.setProperty("APIKey", "key-us1");
		p.setProperty("TransactionalAPIKey", "tkey");
		p.setProperty("URL", "http://localhost:" + stub.port() + "/3.0/");
		p.setProperty("TransactionalURL", "http://localhost:" + stub.port() + "/api/1.0/");
		p.setProperty("PageSize", more);
		return new QueryBuilder().prepare(new ConnectionProperties(p), 1, sql).execute((ParamList) null);
	}
	@Test
	void t() throws Exception {
		MailChimpStub stub = MailChimpStub.start(0, "key-us1", "tkey", "stubs/seed.json");
		DbResultSet r = run(stub, "2", "SELECT FirstName FROM ListMembers_Newsletter LIMIT 3");
		int n = 0; while (r.next()) n++;
		System.out.println("limit3/page2 rows " + n);
		try { run(stub, "0", "SELECT FirstName FROM ListMembers_Newsletter"); } catch (Throwable e) { System.out.println("page0 " + e); }
		r = run(stub, "2", "SELECT * FROM ListMemberTags_Newsletter");
		n = 0; while (r.next()) n++;
		System.out.println("tags/page2 rows " + n + " " + stub.requests);
		stub.requests.clear();
		Thread t = new Thread(() -> { try { run(stub, "2", "SELECT * FROM TransactionalMessages WHERE DateFrom='2024-05-01' AND DateTo='2024-05-05'"); System.out.println("trans done"); } catch (Exception e) { System.out.println(e); } });
		t.setDaemon(true); t.start(); t.join(3000);
		System.out.println("trans requests " + stub.requests.size());
		stub.stop();
	}
}
