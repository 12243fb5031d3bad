package kd.qmc.qcpp.opplugin.inspresult;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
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

    /** Order entries start at qualifiedqty 10, mtlcostqty 5, scrapqty 1; report entry 34 is no warehouse point. */
    @Before
    public void saveOrdersAndReports() {
        SaveServiceHelper.save(new DynamicObject[]{order(POM, 1L, 11L), order(PROP, 2L, 22L),
                report(SFC_REPORT, 3L, 33L, true, 1L, 11L), report(SFC_REPORT, 4L, 34L, false, 1L, 11L),
                report(PROP_REPORT, 5L, 55L, true, 2L, 22L)});
    }

    @Test
    public void auditAddsResultsToThePomEntryFieldOfTheHandlingMethod() {
        String[][] methodFields = {{"qcppC", "acceptqty"}, {"qcppG", "workwasteqty"}, {"qcppL", "mtlcostqty"},
                {"qcppB", "scrapqty"}, {"qcppE", "repairqty"}, {"qcppA", "reworkqty"}};
        for (String[] methodField : methodFields) {
            saveOrdersAndReports();
            int before = qty(POM, 1L, methodField[1]);
            run("audit", bill("qcpp_manubaddeal", methodField[0], split(SFC_REPORT, "33", 1, 2), split(SFC_REPORT, "33", 2, 3)));
            assertEquals(methodField[0], before + 5, qty(POM, 1L, methodField[1]));
            assertEquals(13, qty(POM, 1L, "qualifiedqty"));
        }
    }

    @Test
    public void unauditTakesBackWhatAuditAdded() {
        DynamicObject bill = bill("qcpp_manuinspec", "qcppE", split(SFC_REPORT, "33", 1, 2));
        run("audit", bill);
        run("unaudit", bill);
        assertEquals(10, qty(POM, 1L, "qualifiedqty"));
        assertEquals(0, qty(POM, 1L, "repairqty"));
    }

    @Test
    public void outsourcedResultsReachPropOrdersWithoutRework() {
        run("audit", bill("qcpp_manubaddeal", "qcppA", split(PROP_REPORT, "55", 1, 2)));
        assertEquals(11, qty(PROP, 2L, "qualifiedqty"));
        assertEquals(0, qty(PROP, 2L, "reworkqty"));
    }

    @Test
    public void preparesTheSevenFieldsItReads() {
        PreparePropertysEventArgs args = new PreparePropertysEventArgs();
        new InspResultReverseWriteOrderOp().onPreparePropertys(args);
        assertEquals(Arrays.asList("ass_entitynumber", "m_srcentitynumber", "m_srcbillentryid", "splitbatchentity",
                "ck_handmethed", "m_qualifqty", "m_unqualifqty"), args.getFieldKeys());
    }

    @Test
    public void wasteMethodsSetScrapToWorkWastePlusMaterialCost() {
        for (String method : new String[]{"qcppG", "qcppL"}) {
            saveOrdersAndReports();
            run("audit", bill("qcpp_manubaddeal", method, split(SFC_REPORT, "33", 0, 2)));
            assertEquals(method, 7, qty(POM, 1L, "scrapqty"));
        }
    }

    @Test
    public void ignoredBillsEntriesAndOperationsLeaveOrdersUntouched() {
        DynamicObject noType = bill("qcpp_manubaddeal", "qcppE", split(SFC_REPORT, "33", 1, 2));
        noType.set("ass_entitynumber", null);
        run("audit", noType, bill("qcpp_other", "qcppE", split(SFC_REPORT, "33", 1, 2)),
                bill("qcpp_manubaddeal", "qcppE", split(SFC_REPORT, " ", 1, 2), split(SFC_REPORT, "3x", 1, 2),
                        split("pm_other", "33", 1, 2), split(SFC_REPORT, "34", 1, 2)));
        run("save", bill("qcpp_manubaddeal", "qcppE", split(SFC_REPORT, "33", 1, 2)));
        assertEquals(10, qty(POM, 1L, "qualifiedqty"));
        assertEquals(0, qty(POM, 1L, "repairqty"));
    }

    private static void run(String operationKey, DynamicObject... bills) {
        InspResultReverseWriteOrderOp op = new InspResultReverseWriteOrderOp();
        op.onPreparePropertys(new PreparePropertysEventArgs());
        op.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, bills));
    }

    private static int qty(String type, long orderId, String field) {
        DynamicObject order = BusinessDataServiceHelper.load(new Object[]{orderId}, MetadataServiceHelper.getDataEntityType(type))[0];
        return order.getDynamicObjectCollection("treeentryentity").get(0).getBigDecimal(field).intValue();
    }

    private static DynamicObject obj(String type, Object... nameValues) {
        DynamicObject object = new DynamicObject(new DynamicObjectType(type));
        for (int i = 0; i < nameValues.length; i += 2) {
            object.set((String) nameValues[i], nameValues[i + 1]);
        }
        return object;
    }

    private static DynamicObject order(String type, long id, long entryId) {
        DynamicObject order = obj(type, "id", id);
        order.getDynamicObjectCollection("treeentryentity").add(obj(type, "id", entryId, "qualifiedqty",
                BigDecimal.TEN, "mtlcostqty", BigDecimal.valueOf(5), "scrapqty", BigDecimal.ONE));
        return order;
    }

    private static DynamicObject report(String type, long id, long entryId, boolean warehousePoint, long orderId, long orderEntryId) {
        DynamicObject report = obj(type, "id", id);
        report.getDynamicObjectCollection("sumentry").add(obj(type, "id", entryId, "warehousepoint", warehousePoint,
                "manufactureid", orderId, "manufactureentryid", orderEntryId));
        return report;
    }

    private static DynamicObject bill(String resultType, String handMethod, DynamicObject... splits) {
        DynamicObject bill = obj("qcpp_inspresult", "ck_handmethed", handMethod,
                "ass_entitynumber", obj("bos_entityobject", "number", resultType));
        bill.getDynamicObjectCollection("splitbatchentity").addAll(Arrays.asList(splits));
        return bill;
    }

    private static DynamicObject split(String srcType, String srcEntryId, int qualifQty, int unqualifQty) {
        return obj("qcpp_inspresult", "m_srcentitynumber", srcType, "m_srcbillentryid", srcEntryId,
                "m_qualifqty", BigDecimal.valueOf(qualifQty), "m_unqualifqty", BigDecimal.valueOf(unqualifQty));
    }
}
