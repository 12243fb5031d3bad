import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.qcpp.opplugin.inspresult.InspResultReverseWriteOrderOp;

/**
 * Plays the host's part: saves work orders and process reports, then runs the plug-in on an
 * inspection-result bill for "audit" and for "unaudit", printing the orders' quantities after each.
 */
public class InspResultExample {
    public static void main(String[] args) {
        SaveServiceHelper.save(new DynamicObject[]{
                order("pom_mftorder", 1001L, 2001L), order("prop_mftorder", 1002L, 2002L),
                report("sfc_processreportbill", 3001L, 4001L, 1001L, 2001L),
                report("prop_processreportbill", 3002L, 4002L, 1002L, 2002L)});

        DynamicObject bill = obj("qcpp_inspresult", "id", 5001L, "ck_handmethed", "qcppB",
                "ass_entitynumber", obj("bos_entityobject", "number", "qcpp_manubaddeal"));
        bill.getDynamicObjectCollection("splitbatchentity").add(split("sfc_processreportbill", "4001", 3, 2));
        bill.getDynamicObjectCollection("splitbatchentity").add(split("prop_processreportbill", "4002", 1, 4));

        InspResultReverseWriteOrderOp op = new InspResultReverseWriteOrderOp();
        op.onPreparePropertys(new PreparePropertysEventArgs());
        print("before");
        for (String operationKey : new String[]{"audit", "unaudit"}) {
            op.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, new DynamicObject[]{bill}));
            print(operationKey);
        }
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
        order.getDynamicObjectCollection("treeentryentity").add(obj(type, "id", entryId,
                "qualifiedqty", new BigDecimal("10"), "scrapqty", new BigDecimal("1")));
        return order;
    }

    private static DynamicObject report(String type, long id, long entryId, long orderId, long orderEntryId) {
        DynamicObject report = obj(type, "id", id);
        report.getDynamicObjectCollection("sumentry").add(obj(type, "id", entryId, "warehousepoint", true,
                "manufactureid", orderId, "manufactureentryid", orderEntryId));
        return report;
    }

    private static DynamicObject split(String srcType, String srcEntryId, int qualifQty, int unqualifQty) {
        return obj("qcpp_inspresult", "m_srcentitynumber", srcType, "m_srcbillentryid", srcEntryId,
                "m_qualifqty", BigDecimal.valueOf(qualifQty), "m_unqualifqty", BigDecimal.valueOf(unqualifQty));
    }

    private static void print(String when) {
        for (String type : new String[]{"pom_mftorder", "prop_mftorder"}) {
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
