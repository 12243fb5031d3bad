/*
 * Writes quality-inspection results back onto production work orders when an inspection-result
 * bill is audited or unaudited. After the transaction, split-batch entries whose result type is a
 * defect-handling or in-process inspection bill are grouped by source process-report entry id and
 * by handling method. One group is kept for ordinary process reports and one for outsourced
 * process reports. Each group is resolved through its report bill to warehouse-point work-order
 * entries, whose quantity fields are then raised on audit or lowered on unaudit by the entry
 * quantities and persisted.
 */
package kd.qmc.qcpp.opplugin.inspresult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stateless between calls: both grouping maps are built fresh inside
 * afterExecuteOperationTransaction, so nothing carries over from one operation to the next.
 */
public class InspResultReverseWriteOrderOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(InspResultReverseWriteOrderOp.class);
    /**
     * Handling-method codes compared against the bill's ck_handmethed value; each selects which
     * work-order entry quantity field receives the unqualified quantity.
     */
    private static final String HAND_METHOD_CONCESSION = "qcppC"; // 让步放行
    private static final String HAND_METHOD_WORK_WASTE = "qcppG"; // 报废工时
    private static final String HAND_METHOD_MATERIAL_WASTE = "qcppL"; // 报废材料
    private static final String HAND_METHOD_SCRAP = "qcppB"; // 报废
    private static final String HAND_METHOD_REPAIR = "qcppE"; // 返修
    private static final String HAND_METHOD_REWORK = "qcppA"; // 返工

    /**
     * The query field list below spells the sumentry paths out literally, so a rename must touch
     * both places.
     */
    private static final String FIELD_SUMENTRY_ID = "sumentry.id";
    private static final String FIELD_SUMENTRY_WAREHOUSE_POINT = "sumentry.warehousepoint";
    private static final String FIELD_SUMENTRY_MANUFACTURE_ENTRY_ID = "sumentry.manufactureentryid";
    private static final String FIELD_SUMENTRY_MANUFACTURE_ID = "sumentry.manufactureid";
    private static final String FIELD_TREE_ENTRY_ENTITY = "treeentryentity";
    private static final String FIELD_ACCEPT_QTY = "acceptqty"; // 让步接收
    private static final String FIELD_WORK_WASTE_QTY = "workwasteqty"; // 报废工时
    private static final String FIELD_MTL_COST_QTY = "mtlcostqty"; // 报废材料
    private static final String FIELD_SCRAP_QTY = "scrapqty"; // 报废
    private static final String FIELD_QUALIF_QTY = "qualifiedqty"; // 合格
    private static final String FIELD_REPAIR_QTY = "repairqty"; // 返修
    private static final String FIELD_REWORK_QTY = "reworkqty"; // 返工

    /**
     * 所有涉及到的表单标识
     */
    private static final class AllPcFormIdConst {
        /**
         * Form numbers used both to filter by result type (ass_entitynumber) and by source type
         * (m_srcentitynumber), and to load the matching work-order metadata.
         */
        private static final class FormId {
            /**工序汇报单**/
            private static final String SFC_PROCESS_REPORT_BILL = "sfc_processreportbill";
            /**
             * Outsourced counterparts of the process report and work order; results from
             * PROP_PROCESS_REPORT_BILL are written to PROP_MFTORDER through the same processOrders
             * logic.
             */
            private static final String PROP_PROCESS_REPORT_BILL = "prop_processreportbill";
            /**生产工单**/
            private static final String POM_MFTORDER = "pom_mftorder";
            private static final String PROP_MFTORDER = "prop_mftorder";
            /**不良品处理单**/
            private static final String QCPP_MANUBADDEAL = "qcpp_manubaddeal";
            /**生产巡检单**/
            private static final String QCPP_MANUINSPEC = "qcpp_manuinspec";

        }
    }

    /**
     * Without these keys the loaded data entities would lack the fields read in
     * afterExecuteOperationTransaction, so any new field read there must also be added here.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("ass_entitynumber");// 业务单据类型
        e.getFieldKeys().add("m_srcentitynumber");// 送检来源单据类型
        e.getFieldKeys().add("m_srcbillentryid");// 送检来源单据分录id
        e.getFieldKeys().add("splitbatchentity");// 分批信息
        e.getFieldKeys().add("ck_handmethed");// 处理方式
        e.getFieldKeys().add("m_qualifqty");//合格数量
        e.getFieldKeys().add("m_unqualifqty");//不合格数量
    }

    /**
     * Runs after the operation's transaction, so write-back happens only once the audit or unaudit
     * itself has been committed.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();


        // 存储结果，以工序汇报单分录id为关键字，处理方式为第二个关键字，比检结果分批分录为值。
        Map<Long, Map<String, List<DynamicObject>>> processEntryIdToResult = new HashMap<>(16);
        // 存储结果，以委外工序汇报单分录id为关键字，处理方式为第二个关键字，比检结果分批分录为值。
        Map<Long, Map<String, List<DynamicObject>>> propProcessEntryIdToResult = new HashMap<>(16);

        // 转换单据结果。
        for (DynamicObject dataEntity : dataEntities) {
            // The handling method is taken from the bill header, so every split-batch entry of one
            // bill is grouped under the same method.
            String handMethod = dataEntity.getString("ck_handmethed");

            // Bills with no result type, or a type other than the two inspection forms, contribute
            // nothing and are skipped entirely.
            DynamicObject assEntity = dataEntity.getDynamicObject("ass_entitynumber");
            if (assEntity == null) {
                continue;
            }
            String assEntityNumber = assEntity.getString("number");
            if (!AllPcFormIdConst.FormId.QCPP_MANUBADDEAL.equals(assEntityNumber)
                    && !AllPcFormIdConst.FormId.QCPP_MANUINSPEC.equals(assEntityNumber)) {
                continue;
            }

            // Each split-batch entry is routed by its own source type; entries from any source
            // other than the two process report forms are silently ignored.
            DynamicObjectCollection splitBatchEntities = dataEntity.getDynamicObjectCollection("splitbatchentity");
            for (DynamicObject splitBatchEntity : splitBatchEntities) {
                String srcEntityNumber = splitBatchEntity.getString("m_srcentitynumber");

                // 当分录数据校验，m_srcbillentryid有可能报错。
                String srcBillEntryIdStr = splitBatchEntity.getString("m_srcbillentryid");
                // A blank or non-numeric source entry id yields null, so that entry is logged and
                // dropped instead of breaking the whole batch.
                Long srcBillEntryId = parseLong(srcBillEntryIdStr);
                if (srcBillEntryId == null) {
                    log.info("送检来源单据分录id为空或格式不正确");
                    continue;
                }

                if (AllPcFormIdConst.FormId.SFC_PROCESS_REPORT_BILL.equals(srcEntityNumber)) {
                    // Example: two bills, both method qcppL, each with a split entry pointing at
                    // report entry 100, give processEntryIdToResult {100: {"qcppL": [e1, e2]}}, so
                    // both are later applied to the same order entry.
                    Map<String, List<DynamicObject>> resultMap = processEntryIdToResult.computeIfAbsent(srcBillEntryId, k -> new HashMap<>(16));
                    List<DynamicObject> inspResults = resultMap.computeIfAbsent(handMethod, k -> new ArrayList<>(10));
                    inspResults.add(splitBatchEntity);
                } else if (AllPcFormIdConst.FormId.PROP_PROCESS_REPORT_BILL.equals(srcEntityNumber)) {
                    Map<String, List<DynamicObject>> resultMap = propProcessEntryIdToResult.computeIfAbsent(srcBillEntryId, k -> new HashMap<>(16));
                    List<DynamicObject> inspResults = resultMap.computeIfAbsent(handMethod, k -> new ArrayList<>(10));
                    inspResults.add(splitBatchEntity);
                }
            }
        }


        // Collected per branch to load every referenced order in one call; duplicates collapse
        // because the same order can be reached from several report entries.
        Set<Long> workhouseOrderIds = new HashSet<>(16);
        Set<Long> propWorkhouseOrderIds = new HashSet<>(16);

        // 填写制令单
        if (!processEntryIdToResult.isEmpty()) {
            Map<Long, Set<Long>> orderEntryIdToProcessEntryIds = new HashMap<>(16);

            // Queries report entries by exactly the ids collected above, so every processEntryId
            // placed in the reverse map has a result group.
            DynamicObjectCollection processReportEntities = QueryServiceHelper.query(AllPcFormIdConst.FormId.SFC_PROCESS_REPORT_BILL, "sumentry.warehousepoint,sumentry.manufactureid,sumentry.manufactureentryid,sumentry.id", new QFilter[]{new QFilter(FIELD_SUMENTRY_ID, "in", processEntryIdToResult.keySet())});
            for (DynamicObject processReportEntity : processReportEntities) {
                // Non-warehouse-point entries never enter orderEntryIdToProcessEntryIds, so their
                // inspection results are never written to any order.
                boolean warehousePoint = processReportEntity.getBoolean(FIELD_SUMENTRY_WAREHOUSE_POINT);
                // 仅处理入库点。
                if (warehousePoint) {
                    long orderId = processReportEntity.getLong(FIELD_SUMENTRY_MANUFACTURE_ID);
                    long orderEntryId = processReportEntity.getLong(FIELD_SUMENTRY_MANUFACTURE_ENTRY_ID);
                    long processEntryId = processReportEntity.getLong(FIELD_SUMENTRY_ID);

                    workhouseOrderIds.add(orderId);
                    orderEntryIdToProcessEntryIds.computeIfAbsent(orderEntryId, k -> new HashSet<>(16)).add(processEntryId);
                }
            }

            // Orders are loaded with full metadata (not a query) because their tree entries are
            // modified and persisted.
            DynamicObject[] orders = BusinessDataServiceHelper.load(workhouseOrderIds.toArray(new Long[0]), MetadataServiceHelper.getDataEntityType(AllPcFormIdConst.FormId.POM_MFTORDER));
            // Mutates the loaded orders in place; persisting must follow processOrders or the
            // changes are lost.
            processOrders(orders, orderEntryIdToProcessEntryIds, processEntryIdToResult, operationKey);
            SaveServiceHelper.update(orders);
        }

        // 填写委外制令单。
        if (!propProcessEntryIdToResult.isEmpty()) {
            Map<Long, Set<Long>> orderEntryIdToProcessEntryIds = new HashMap<>(16);

            DynamicObjectCollection processReportEntities = QueryServiceHelper.query(AllPcFormIdConst.FormId.PROP_PROCESS_REPORT_BILL, "sumentry.warehousepoint,sumentry.manufactureid,sumentry.manufactureentryid,sumentry.id", new QFilter[]{new QFilter(FIELD_SUMENTRY_ID, "in", propProcessEntryIdToResult.keySet())});
            for (DynamicObject processReportEntity : processReportEntities) {
                boolean warehousePoint = processReportEntity.getBoolean(FIELD_SUMENTRY_WAREHOUSE_POINT);
                // 仅处理入库点。
                if (warehousePoint) {
                    long orderId = processReportEntity.getLong(FIELD_SUMENTRY_MANUFACTURE_ID);
                    long orderEntryId = processReportEntity.getLong(FIELD_SUMENTRY_MANUFACTURE_ENTRY_ID);
                    long processEntryId = processReportEntity.getLong(FIELD_SUMENTRY_ID);

                    propWorkhouseOrderIds.add(orderId);
                    orderEntryIdToProcessEntryIds.computeIfAbsent(orderEntryId, k -> new HashSet<>(16)).add(processEntryId);
                }
            }

            // Same resolution as the ordinary branch, but against the outsourced order type, which
            // matters in processOrders where rework is skipped for that type.
            DynamicObject[] orders = BusinessDataServiceHelper.load(propWorkhouseOrderIds.toArray(new Long[0]), MetadataServiceHelper.getDataEntityType(AllPcFormIdConst.FormId.PROP_MFTORDER));
            processOrders(orders, orderEntryIdToProcessEntryIds, propProcessEntryIdToResult, operationKey);
            SaveServiceHelper.save(orders);
        }
    }

    /**
     * Walks every tree entry of each order, and for each entry that is linked to process report
     * entries applies every grouped split-batch result: the unqualified quantity goes to the field
     * chosen by the handling method and the qualified quantity to qualifiedqty.
     */
    private void processOrders(DynamicObject[] orders, Map<Long, Set<Long>> orderEntryIdToProcessEntryIds, Map<Long, Map<String, List<DynamicObject>>> processEntryIdToResult, String operationKey) {
        for (DynamicObject order : orders) {
            DynamicObjectCollection treeEntryEntities = order.getDynamicObjectCollection(FIELD_TREE_ENTRY_ENTITY);
            for (DynamicObject treeEntryEntity : treeEntryEntities) {
                long entryId = treeEntryEntity.getLong("id");
                // Entries not reached through a warehouse-point report entry are left unchanged.
                if (!orderEntryIdToProcessEntryIds.containsKey(entryId)) {
                    // 非涉及到的状态分录不处理。
                    continue;
                }
                Set<Long> processEntryIds = orderEntryIdToProcessEntryIds.get(entryId);
                for (Long processEntryId : processEntryIds) {
                    // Never null here, since processEntryIds were queried using the key set of
                    // processEntryIdToResult.
                    Map<String, List<DynamicObject>> resultMap = processEntryIdToResult.get(processEntryId);
                    for (Map.Entry<String, List<DynamicObject>> resultMapEntry : resultMap.entrySet()) {
                        String handMethod = resultMapEntry.getKey();
                        List<DynamicObject> resultDyns = resultMapEntry.getValue();
                        // Quantities are re-read from the entry for each result, so several
                        // results accumulate rather than overwrite one another.
                        for (DynamicObject resultDyn : resultDyns) {
                            BigDecimal qualifQty = resultDyn.getBigDecimal("m_qualifqty");
                            BigDecimal unqualifQty = resultDyn.getBigDecimal("m_unqualifqty");
                            BigDecimal acceptQty = treeEntryEntity.getBigDecimal(FIELD_ACCEPT_QTY);
                            BigDecimal workwasteQty = treeEntryEntity.getBigDecimal(FIELD_WORK_WASTE_QTY);
                            BigDecimal mtlcostQty = treeEntryEntity.getBigDecimal(FIELD_MTL_COST_QTY);
                            BigDecimal scrapQty = treeEntryEntity.getBigDecimal(FIELD_SCRAP_QTY);
                            BigDecimal repairQty = treeEntryEntity.getBigDecimal(FIELD_REPAIR_QTY);
                            BigDecimal reworkQty = treeEntryEntity.getBigDecimal(FIELD_REWORK_QTY);
                            BigDecimal qualifiedQty = treeEntryEntity.getBigDecimal(FIELD_QUALIF_QTY);
                            // Adds on audit, subtracts on unaudit and does nothing for any other
                            // operation key, so unaudit reverses exactly what audit added for the
                            // same results.
                            BiConsumer<String, BigDecimal> updateQty = (field, qty) -> {
                                BigDecimal newQty;
                                if ("audit".equals(operationKey)) {
                                    newQty = qty.add(unqualifQty);
                                } else if ("unaudit".equals(operationKey)) {
                                    newQty = qty.subtract(unqualifQty);
                                } else {
                                    return;
                                }
                                treeEntryEntity.set(field, newQty);
                            };
                            // Every order in one call has the same entity type, so the first
                            // element identifies the type; the array is non-empty inside this
                            // loop.
                            String entityType = orders[0].getDataEntityType().getName();
                            if (HAND_METHOD_CONCESSION.equals(handMethod)) {
                                updateQty.accept(FIELD_ACCEPT_QTY, acceptQty);
                            } else if (HAND_METHOD_WORK_WASTE.equals(handMethod)) {
                                updateQty.accept(FIELD_WORK_WASTE_QTY, workwasteQty);
                            } else if (HAND_METHOD_MATERIAL_WASTE.equals(handMethod)) {
                                updateQty.accept(FIELD_MTL_COST_QTY, mtlcostQty);
                            } else if (HAND_METHOD_SCRAP.equals(handMethod)) {
                                updateQty.accept(FIELD_SCRAP_QTY, scrapQty);
                            } else if (HAND_METHOD_REPAIR.equals(handMethod)) {
                                updateQty.accept(FIELD_REPAIR_QTY, repairQty);
                            } else if (!AllPcFormIdConst.FormId.PROP_MFTORDER.equals(entityType) && HAND_METHOD_REWORK.equals(handMethod)) {
                                updateQty.accept(FIELD_REWORK_QTY, reworkQty);
                            }
                            // Applied for every result regardless of handling method, including
                            // results whose method matched none of the branches above.
                            if ("audit".equals(operationKey)) {
                                treeEntryEntity.set(FIELD_QUALIF_QTY, qualifiedQty.add(qualifQty));
                            } else if ("unaudit".equals(operationKey)) {
                                treeEntryEntity.set(FIELD_QUALIF_QTY, qualifiedQty.subtract(qualifQty));
                            }
                            // 报废数量回写
                            if (HAND_METHOD_WORK_WASTE.equals(handMethod) || HAND_METHOD_MATERIAL_WASTE.equals(handMethod)) {
                                treeEntryEntity.set(FIELD_SCRAP_QTY, treeEntryEntity.getBigDecimal(FIELD_WORK_WASTE_QTY).add(treeEntryEntity.getBigDecimal(FIELD_MTL_COST_QTY)));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Trims before parsing so padded ids still parse; returns null instead of throwing, which lets
     * the caller skip bad entries.
     */
    private Long parseLong(String str) {
        if (str == null || str.trim().isEmpty()) {
            return null;
        }
        try {
            return Long.parseLong(str.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
