/*
 * Stores two work orders and two process reports, builds an inspection-result bill whose split
 * entries point at the reports' entries, and runs InspResultReverseWriteOrderOp on that bill for
 * audit and then unaudit. After each step it prints the stored orders' qualified and scrap
 * quantities. The builders obj, order, report, bill and split are package-visible static methods
 * that the test imports, so both use the same shapes of host data. All data goes through the
 * static store of SaveServiceHelper, which main fills first and print reads back.
 */
package kd.qmc.qcpp.opplugin.inspresult;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Plays the host's part: saves work orders and process reports, then runs the plug-in on an
 * inspection-result bill for "audit" and for "unaudit", printing the orders' quantities after each.
 * Its builders of host data serve the tests too.
 */
public class InspResultExample {
    public static void main(String[] args) {
        // The report entries tie each report to one order entry: sfc report entry 4001 to pom
        // order 1001 entry 2001, and prop report entry 4002 to prop order 1002 entry 2002.
        SaveServiceHelper.save(new DynamicObject[]{
                order("pom_mftorder", 1001L, 2001L), order("prop_mftorder", 1002L, 2002L),
                report("sfc_processreportbill", 3001L, 4001L, true, 1001L, 2001L),
                report("prop_processreportbill", 3002L, 4002L, true, 1002L, 2002L)});

        // The split entries name report entries by their id as text. "4001" with qualified 3 and
        // unqualified 2 goes against the sfc report, and "4002" with 1 and 4 against the prop
        // report.
        DynamicObject bill = bill("qcpp_manubaddeal", "qcppB",
                split("sfc_processreportbill", "4001", 3, 2), split("prop_processreportbill", "4002", 1, 4));

        InspResultReverseWriteOrderOp op = new InspResultReverseWriteOrderOp();
        // Field keys are prepared before the operation event, in the same order as the calls in
        // the test's run helper.
        op.onPreparePropertys(new PreparePropertysEventArgs());
        print("before");
        // The same bill object goes through audit and then unaudit, so unaudit sees exactly the
        // quantities that audit used.
        for (String operationKey : new String[]{"audit", "unaudit"}) {
            op.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, new DynamicObject[]{bill}));
            print(operationKey);
        }
    }

    /**
     * nameValues alternates a String name and its value. A name that is not a String throws
     * ClassCastException, and an odd count throws ArrayIndexOutOfBoundsException on the last name.
     */
    static DynamicObject obj(String type, Object... nameValues) {
        DynamicObject object = new DynamicObject(new DynamicObjectType(type));
        for (int i = 0; i < nameValues.length; i += 2) {
            object.set((String) nameValues[i], nameValues[i + 1]);
        }
        return object;
    }

    /** One tree entry at qualifiedqty 10, mtlcostqty 5, scrapqty 1. */
    static DynamicObject order(String type, long id, long entryId) {
        DynamicObject order = obj(type, "id", id);
        order.getDynamicObjectCollection("treeentryentity").add(obj(type, "id", entryId, "qualifiedqty",
                BigDecimal.TEN, "mtlcostqty", BigDecimal.valueOf(5), "scrapqty", BigDecimal.ONE));
        return order;
    }

    static DynamicObject report(String type, long id, long entryId, boolean warehousePoint, long orderId, long orderEntryId) {
        DynamicObject report = obj(type, "id", id);
        report.getDynamicObjectCollection("sumentry").add(obj(type, "id", entryId, "warehousepoint", warehousePoint,
                "manufactureid", orderId, "manufactureentryid", orderEntryId));
        return report;
    }

    static DynamicObject bill(String resultType, String handMethod, DynamicObject... splits) {
        DynamicObject bill = obj("qcpp_inspresult", "ck_handmethed", handMethod,
                "ass_entitynumber", obj("bos_entityobject", "number", resultType));
        bill.getDynamicObjectCollection("splitbatchentity").addAll(Arrays.asList(splits));
        return bill;
    }

    static DynamicObject split(String srcType, String srcEntryId, int qualifQty, int unqualifQty) {
        return obj("qcpp_inspresult", "m_srcentitynumber", srcType, "m_srcbillentryid", srcEntryId,
                "m_qualifqty", BigDecimal.valueOf(qualifQty), "m_unqualifqty", BigDecimal.valueOf(unqualifQty));
    }

    private static void print(String when) {
        for (String type : new String[]{"pom_mftorder", "prop_mftorder"}) {
            // Both ids are asked of each type, but only 1001 is stored as pom_mftorder and 1002 as
            // prop_mftorder. The store's load skips ids it lacks, so each type prints one order.
            for (DynamicObject order : BusinessDataServiceHelper.load(new Object[]{1001L, 1002L},
                    MetadataServiceHelper.getDataEntityType(type))) {
                for (DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
                    System.out.println(when + ": " + type + " " + order.getLong("id") + " entry " + entry.getLong("id")
                            + " qualifiedqty=" + entry.getBigDecimal("qualifiedqty")
                            + " scrapqty=" + entry.getBigDecimal("scrapqty"));
                }
            }
        }
    }
}
