/*
 * Checks InspResultReverseWriteOrderOp against orders and reports saved into the static store
 * before each test, using the example's builders for bills and a helper that runs a fresh plug-in
 * per operation. Each test checks quantities of the first tree entry of order 1 (pom_mftorder) or
 * order 2 (prop_mftorder), read back through a fresh load. Because the store is a static map,
 * tests that audit several times in a loop call saveOrdersAndReports again, so each round starts
 * from qualified 10, material cost 5 and scrap 1.
 */
package kd.qmc.qcpp.opplugin.inspresult;

import static kd.qmc.qcpp.opplugin.inspresult.InspResultExample.bill;
import static kd.qmc.qcpp.opplugin.inspresult.InspResultExample.order;
import static kd.qmc.qcpp.opplugin.inspresult.InspResultExample.report;
import static kd.qmc.qcpp.opplugin.inspresult.InspResultExample.split;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class InspResultReverseWriteOrderOpTest {
    private static final String POM = "pom_mftorder";
    private static final String PROP = "prop_mftorder";
    private static final String SFC_REPORT = "sfc_processreportbill";
    private static final String PROP_REPORT = "prop_processreportbill";

    /** Order entries start as InspResultExample.order makes them; report entry 34 is no warehouse point. */
    @Before
    public void saveOrdersAndReports() {
        // Saving under the same ids replaces the stored objects, which resets the orders. Reports
        // 3 and 4 both point at order 1 entry 11, so only report entry 34's warehousepoint of
        // false separates the two.
        SaveServiceHelper.save(new DynamicObject[]{order(POM, 1L, 11L), order(PROP, 2L, 22L),
                report(SFC_REPORT, 3L, 33L, true, 1L, 11L), report(SFC_REPORT, 4L, 34L, false, 1L, 11L),
                report(PROP_REPORT, 5L, 55L, true, 2L, 22L)});
    }

    @Test
    public void auditAddsResultsToThePomEntryFieldOfTheHandlingMethod() {
        // Each pair is a handling-method code and the pom entry field the test expects audit to
        // raise.
        String[][] methodFields = {{"qcppC", "acceptqty"}, {"qcppG", "workwasteqty"}, {"qcppL", "mtlcostqty"},
                {"qcppB", "scrapqty"}, {"qcppE", "repairqty"}, {"qcppA", "reworkqty"}};
        for (String[] methodField : methodFields) {
            saveOrdersAndReports();
            int before = qty(POM, 1L, methodField[1]);
            // Both splits name report entry 33, with unqualified 2 and 3. The field should
            // therefore grow by 5 (scrapqty for qcppB goes from 1 to 6), and qualified by 1 + 2 =
            // 3, to 13.
            run("audit", bill("qcpp_manubaddeal", methodField[0], split(SFC_REPORT, "33", 1, 2), split(SFC_REPORT, "33", 2, 3)));
            // The method code is the assertion message, so a failure names the pair that broke.
            assertEquals(methodField[0], before + 5, qty(POM, 1L, methodField[1]));
            assertEquals(13, qty(POM, 1L, "qualifiedqty"));
        }
    }

    @Test
    public void unauditTakesBackWhatAuditAdded() {
        // qcpp_manuinspec is a second result type, and qcppE maps to repairqty. Before audit,
        // repairqty is never set and reads as 0.
        DynamicObject bill = bill("qcpp_manuinspec", "qcppE", split(SFC_REPORT, "33", 1, 2));
        run("audit", bill);
        run("unaudit", bill);
        assertEquals(10, qty(POM, 1L, "qualifiedqty"));
        assertEquals(0, qty(POM, 1L, "repairqty"));
    }

    @Test
    public void outsourcedResultsReachPropOrdersWithoutRework() {
        run("audit", bill("qcpp_manubaddeal", "qcppA", split(PROP_REPORT, "55", 1, 2)));
        // Qualified becomes 10 + 1. Rework stays 0 even though the method is qcppA, unlike the pom
        // case in the first test.
        assertEquals(11, qty(PROP, 2L, "qualifiedqty"));
        assertEquals(0, qty(PROP, 2L, "reworkqty"));
    }

    @Test
    public void preparesTheSevenFieldsItReads() {
        PreparePropertysEventArgs args = new PreparePropertysEventArgs();
        new InspResultReverseWriteOrderOp().onPreparePropertys(args);
        // List equality is order-sensitive, so the keys must be added in exactly this order.
        assertEquals(Arrays.asList("ass_entitynumber", "m_srcentitynumber", "m_srcbillentryid", "splitbatchentity",
                "ck_handmethed", "m_qualifqty", "m_unqualifqty"), args.getFieldKeys());
    }

    @Test
    public void wasteMethodsSetScrapToWorkWastePlusMaterialCost() {
        for (String method : new String[]{"qcppG", "qcppL"}) {
            saveOrdersAndReports();
            run("audit", bill("qcpp_manubaddeal", method, split(SFC_REPORT, "33", 0, 2)));
            // With unqualified 2, qcppG gives work waste 0 + 2 plus material cost 5, which is 7.
            // qcppL gives material cost 5 + 2 plus work waste 0, also 7.
            assertEquals(method, 7, qty(POM, 1L, "scrapqty"));
        }
    }

    @Test
    public void ignoredBillsEntriesAndOperationsLeaveOrdersUntouched() {
        // The first bill has no result type at all, and the second has one other than
        // qcpp_manubaddeal. In the third, the entries carry a blank id, a non-numeric id, a
        // foreign source form, and report entry 34, which is not a warehouse point.
        DynamicObject noType = bill("qcpp_manubaddeal", "qcppE", split(SFC_REPORT, "33", 1, 2));
        noType.set("ass_entitynumber", null);
        run("audit", noType, bill("qcpp_other", "qcppE", split(SFC_REPORT, "33", 1, 2)),
                bill("qcpp_manubaddeal", "qcppE", split(SFC_REPORT, " ", 1, 2), split(SFC_REPORT, "3x", 1, 2),
                        split("pm_other", "33", 1, 2), split(SFC_REPORT, "34", 1, 2)));
        // A save operation with an otherwise valid bill must also leave the orders as saved.
        run("save", bill("qcpp_manubaddeal", "qcppE", split(SFC_REPORT, "33", 1, 2)));
        assertEquals(10, qty(POM, 1L, "qualifiedqty"));
        assertEquals(0, qty(POM, 1L, "repairqty"));
    }

    private static void run(String operationKey, DynamicObject... bills) {
        // A new plug-in is used for each call, so no state carries over between operations.
        InspResultReverseWriteOrderOp op = new InspResultReverseWriteOrderOp();
        op.onPreparePropertys(new PreparePropertysEventArgs());
        op.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, bills));
    }

    private static int qty(String type, long orderId, String field) {
        // Index 0 throws if the order was not stored. Only the first tree entry is read, and
        // intValue drops any fraction.
        DynamicObject order = BusinessDataServiceHelper.load(new Object[]{orderId}, MetadataServiceHelper.getDataEntityType(type))[0];
        return order.getDynamicObjectCollection("treeentryentity").get(0).getBigDecimal(field).intValue();
    }
}
