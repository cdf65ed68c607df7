/*
 * Intercepts operations such as save, submit and audit on a bill form or bill list, checks each
 * affected bill against the enabled black/white lists set up for its entity and main organization,
 * and asks the user to confirm before a controlled bill goes on. beforeDoOperation loads the
 * bills, runs match for every list and its schemes, and keeps the first result after sorting. When
 * that result is controlling, it cancels the operation and opens a confirm dialog, leaving the
 * operation key, its variables and the uncontrolled row ids in the page cache. confirmCallBack
 * reads that cache and reruns the operation with isPandaCheck set to true, either for all rows or,
 * on Cancel in a list, only for the uncontrolled rows. billFormId is set in beforeDoOperation and
 * read later by isFilterBill, so condition filtering depends on that order.
 */
package kd.bos.ext.tmc.plugin.fbd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.ext.tmc.bizrule.fbd.pandalist.PandaCheckResult;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.ext.tmc.utils.helper.ConditionFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 黑白名单预警管控单据插件
 */
public class PandaWarningControlPlugin extends AbstractBillPlugIn {

    private static final Log logger = LogFactory.getLog(PandaWarningControlPlugin.class);
    /**
     * Compared with the operation's type, not its key, so any custom operation whose type is one
     * of these is checked too.
     */
    private final static List<String> PANDA_OP_LIST = Arrays.asList("save", "submit", "audit", "donothing", "committobe");
    /**
     * Entity id of the list form; it is used both for loading lists and schemes and for the
     * base-data organization filter.
     */
    private final static String PANDA_MENU = "fbd_pandamenu";

    /**
     * Separator for nested field paths such as "org.number"; only the first dot is split on each
     * time.
     */
    private static final String DOT = ".";

    /**
     * Extra weight a fuzzy match adds to a scheme's score, so a fuzzy hit always outranks an exact
     * hit on the same list field.
     */
    private static final int MATCH_FIELD_NUM = 3;

    /**
     * 回调值
     */
    private static final String PANDA_WARNING_CALLBACK = "pandaWarning";

    /**
     * isPandaCheck
     */
    private static final String PANDA_CHECK_KEY = "isPandaCheck";

    /**
     * Entity id of the bill being checked; it is filled in beforeDoOperation and must be set
     * before isFilterBill runs, because the condition factory is initialised with it.
     */
    private String billFormId;

    /**
     * 操作前
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        String opType = op.getType();
        // 仅处理指定的操作类型
        if (!PANDA_OP_LIST.contains(opType)) return;
        // The same option object is read for the skip flags and is later written with isPandaCheck
        // before the operation is cancelled.
        OperateOption option = op.getOption();
        // 避免二次处理
        if (option.containsVariable("isCheck") && Boolean.parseBoolean(option.getVariableValue("isCheck"))) {
            return;
        }
        // A rerun started from confirmCallBack carries isPandaCheck=true, so it passes straight
        // through here instead of raising the dialog again.
        if (option.containsVariable(PANDA_CHECK_KEY) && Boolean.parseBoolean(option.getVariableValue(PANDA_CHECK_KEY))) {
            return;
        }
        // The key and the serialized variables are kept in the page cache because the confirm
        // callback runs in a later request and must rebuild the same OperateOption.
        getView().getPageCache().put("opKey", operateKey);
        getView().getPageCache().put("opVariables", SerializationUtils.toJsonString(option.getVariables()));
        int selectRowCount;
        // In a list with nothing selected, the check is skipped; a form always checks exactly its
        // one current bill.
        if (getView() instanceof IListView) {
            selectRowCount = ((IListView) getView()).getSelectedRows().size();
            if (selectRowCount <= 0) {
                return;
            }
        } else {
            selectRowCount = 1;
        }
        List<DynamicObject> billList = new ArrayList<>(selectRowCount);
        if (getView() instanceof IListView) {
            BillList list = (BillList) getView().getControl("billlistap");
            if (list == null) {
                logger.warn("billlistap not found.");
                return;
            }
            List<Long> pkList = new ArrayList<>(selectRowCount);
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            for (ListSelectedRow row : selectedRows) {
                // Primary keys are cast to Long, so this path expects bills with numeric ids.
                pkList.add((Long) row.getPrimaryKeyValue());
            }
            this.billFormId = list.getListModel().getEntityId();
            // Selected bills are reloaded in full from the list's entity type, so every field a
            // scheme or condition names can be read, not just the list columns.
            billList.addAll(Arrays.asList(BusinessDataServiceHelper.load(pkList.toArray(), list.getListModel().getDataEntityType())));
        } else {
            billList.add(getModel().getDataEntity());
            this.billFormId = getView().getEntityId();
        }

        logger.info("PandaWarningControlPlugin Start billFormId: " + this.billFormId + " operateKey: " + operateKey + " pkIds: " + billList.stream().map(b -> b.getLong("id")).collect(Collectors.toList()));

        // 属于风控列表的单据
        Map<String, PandaCheckResult> warningMap = new HashMap<>(billList.size());
        // 不属于风控单据id集合，用于单据列表勾选不风控单据后，走后续操作
        Set<Long> noWarningRowIds = new HashSet<>(billList.size());
        for (DynamicObject bill : billList) {
            List<PandaCheckResult> results = new ArrayList<>(10);
            String billNo = bill.getString("billno");
            // Every bill starts out as uncontrolled and is removed below only if its chosen result
            // controls, so bills that have no lists or no matches stay in the set.
            noWarningRowIds.add(bill.getLong("id"));
            if (EmptyUtil.isEmpty(billNo)) {
                // Blank bill numbers become "0" for the map key; bills with the same number, or
                // several blank ones, share one warningMap entry, and the later one replaces the
                // earlier.
                billNo = "0";
            }
            // Lists are chosen per bill, because the organization filter uses each bill's own main
            // organization (0 when it has none).
            Collection<DynamicObject> pandaList = loadPandaMenuByEntity(this.billFormId, getBillMainOrgId(bill));
            if (CollectionUtils.isEmpty(pandaList)) {
                continue;
            }
            List<Object> pandaIds = pandaList.stream().map(t -> t.get("id")).collect(Collectors.toList());
            // Scheme rows are grouped by list number, and only rows whose business bill equals
            // this entity are kept.
            Map<String, List<DynamicObject>> schemaMap = loadPandaSchemaByEntity(this.billFormId, pandaIds);
            for (DynamicObject panda : pandaList) {
                // The bill is passed as both bill and related object, so every field lookup in
                // match resolves against the bill itself.
                match(operateKey, bill, bill, panda, schemaMap.get(panda.getString("number")), results);
            }
            if (CollectionUtils.isNotEmpty(results)) {
                // Ordering comes from PandaCheckResult's own Comparable; only the first element
                // after sorting decides whether this bill is controlled.
                Collections.sort(results);
                PandaCheckResult result = results.get(0);
                logger.info("单据【{}】匹配名单【{}】执行方案【{}】", billNo, result.getPandaNumber(), result.getSchemaName());
                // A null control flag counts as not controlling; black-list results set it only on
                // a hit, white-list results always set it.
                if (result.getControl() != null && result.getControl()) {
                    warningMap.put(billNo, result);
                    noWarningRowIds.remove(bill.getLong("id"));
                }
            }
        }

        // Stored even when nothing is controlled, so the cache always reflects the latest check.
        getView().getPageCache().put("noWarningRowIds", SerializationUtils.toJsonString(noWarningRowIds));

        if (!warningMap.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, PandaCheckResult> resultEntry : warningMap.entrySet()) {
                String warningMsg = resultEntry.getValue().getWarningMsg();
                // A scheme without its own warning text falls back to a resource text that names
                // the list number.
                if (EmptyUtil.isEmpty(warningMsg)) {
                    warningMsg = ResManager.loadKDString("当前操作已被黑白名单管控方案预警（黑白名单编码：%s），确定要继续操作吗？", "PandaWarningControlPlugin_1", "bos-ext-tmc", resultEntry.getValue().getPandaNumber());
                }
                // With several bills, each message is prefixed by its bill number on its own line;
                // with one bill the message stands alone.
                if (billList.size() > 1) {
                    sb.append(resultEntry.getKey());
                    sb.append(": ");
                    sb.append(warningMsg);
                    sb.append(" \n");
                } else {
                    sb.append(warningMsg);
                }
            }
            // Gives one dialog button a custom "continue" caption.
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(6, ResManager.loadKDString("继续", "PandaWarningControlPlugin_2", "bos-ext-tmc"));
            if (billList.size() > 1) {
                // Heading shows the total and the number needing confirmation, e.g. 5 selected
                // bills with 2 controlled gives "共5条记录，待确认2条".
                String msgHead = ResManager.loadKDString("共%1$s条记录，待确认%2$s条", "PandaWarningControlPlugin_3", "bos-ext-tmc", billList.size(), warningMap.size());
                this.getView().showConfirm(msgHead, sb.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(PANDA_WARNING_CALLBACK, this), btnNameMaps);
            } else {
                this.getView().showConfirm(sb.toString(), "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(PANDA_WARNING_CALLBACK, this), btnNameMaps);
            }
            // The operation is cancelled here; it only continues if confirmCallBack reruns it.
            option.setVariableValue(PANDA_CHECK_KEY, "false");
            args.setCancel(true);
        }
    }

    /**
     * 单据确认框回调事件
     *
     * @param messageBoxClosedEvent 关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only the dialog raised by beforeDoOperation is handled; other callback ids pass through
        // untouched.
        super.confirmCallBack(messageBoxClosedEvent);
        // 回调
        if (PANDA_WARNING_CALLBACK.equals(messageBoxClosedEvent.getCallBackId())) {
            String opKey = this.getView().getPageCache().get("opKey");
            // Without a cached key there is nothing to rerun, so the dialog result is ignored.
            if (EmptyUtil.isEmpty(opKey)) {
                logger.warn("pandaWarning opKey is empty");
                return;
            }
            OperateOption option = OperateOption.create();
            // Rebuilds the original option from the cached JSON so the rerun keeps every variable
            // the first call had.
            Map<String, String> variables = SerializationUtils.fromJsonString(getView().getPageCache().get("opVariables"), Map.class);
            for (Map.Entry<String, String> opVariable : variables.entrySet()) {
                option.setVariableValue(opVariable.getKey(), opVariable.getValue());
            }
            // Confirming reruns the operation with the skip flag set, so all selected rows go
            // ahead, controlled ones included.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                option.setVariableValue(PANDA_CHECK_KEY, "true");
                this.getView().invokeOperation(opKey, option);
            }
            //单据列表点击 取消 按钮 执行删除剔除行
             else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult()) && getView() instanceof IListView) {
                // On Cancel in a list, only rows that had no controlling result are rerun; if
                // there are none, nothing is rerun.
                Set<Long> noWarningRowIds = SerializationUtils.fromJsonString(getPageCache().get("noWarningRowIds"), Set.class);
                if(noWarningRowIds == null || noWarningRowIds.isEmpty()){
                    return;
                }
                BillList list = (BillList) this.getView().getControl("billlistap");
                ListSelectedRowCollection selectedRows = list.getSelectedRows();
                // 将勾选的行从总行中去除，这样后续操作只对不属于风控的单据操作
                selectedRows = selectedRows.stream()
                        .filter(row -> noWarningRowIds.contains(row.getPrimaryKeyValue()))
                        .collect(Collectors.toCollection(ListSelectedRowCollection::new));
                option.setVariableValue("selectedRows", SerializationUtils.toJsonString(selectedRows));
                option.setVariableValue(PANDA_CHECK_KEY, "true");
                this.getView().invokeOperation(opKey, option);
                // Cached ids are dropped after a partial rerun so they cannot leak into a later
                // callback.
                getView().getPageCache().remove("noWarningRowIds");
            }
            // Reached after Yes or a partial Cancel rerun, and after Cancel on a form, where
            // nothing is rerun.
            getView().getPageCache().remove("opKey");
        }
    }


    /**
     * 获取单据当前主体对应的主业务组织值
     *
     * @param bill 单据
     * @return 业务组织值
     */
    private Long getBillMainOrgId(DynamicObject bill) {
        // Gets the main-organization field from the entity metadata; the bill's type is cast to
        // MainEntityType, so it must be a main entity.
        String mainOrg = ((MainEntityType) bill.getDataEntityType()).getMainOrg();
        // Returns 0 when the entity defines no main-organization field, when the bill has no such
        // property, or when the value is empty; otherwise it returns the referenced organization's
        // primary key.
        if (!StringUtils.isBlank(mainOrg) && !Objects.isNull(bill.getDataEntityType()) && !Objects.isNull(bill.getDataEntityType().getProperties())) {
            if (bill.getDataEntityType().getProperties().containsKey(mainOrg) && Objects.nonNull(bill.getDynamicObject(mainOrg))) {
                return (Long) bill.getDynamicObject(mainOrg).getPkValue();
            }
        } else {
            return 0L;
        }
        return 0L;
    }

    /**
     * 加载名单
     */
    private Collection<DynamicObject> loadPandaMenuByEntity(String entityType, Long orgId) {
        logger.info("加载单据类型【{}】，创建组织【{}】", entityType, orgId);
        // Only enabled lists ("enable" = "1") are loaded.
        QFilter filter = new QFilter("enable", "=", "1");
        // Adds the platform's base-data visibility filter for the list entity and this
        // organization; if the helper returns no filter, visibility is not limited.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(PANDA_MENU, orgId);
        if (Objects.nonNull(baseDataFilter)) {
            filter.and(baseDataFilter);
        }
        // A list qualifies if any of its scheme rows names this entity as the business bill.
        filter.and("schemeentry.bizbill", "=", entityType);
        String selectProp = "id,number,menuprop,biztype,createorg,menuentry,menuentry.menuno,menuname,menucusname";
        // loadFromCache returns a map keyed by primary key; only its values are used.
        Map<Object, DynamicObject> setBills = BusinessDataServiceHelper.loadFromCache(PANDA_MENU, selectProp, filter.toArray());
        if (Objects.isNull(setBills)) {
            return Collections.emptyList();
        } else {
            return setBills.values();
        }
    }

    /**
     * 加载名单方案
     */
    private Map<String, List<DynamicObject>> loadPandaSchemaByEntity(String entityType, List<Object> pandaIds) {
        // Loads the same list records again, this time with scheme-row fields, limited to the ids
        // found above.
        QFilter filter = new QFilter("id", "in", pandaIds);
        String selectProp = "number,schemeentry,schemename,bizbill,billcheck,billmatchidfield,billmatchfield,matchway,menumatchfield,billconditionval_tag,scheme,billnotifyfield,matchtip,warningmsg";
        Map<Object, DynamicObject> setBills = BusinessDataServiceHelper.loadFromCache(PANDA_MENU, selectProp, filter.toArray());
        if (Objects.isNull(setBills)) {
            return Collections.emptyMap();
        } else {
            // Keys are list numbers; two lists with the same number would make Collectors.toMap
            // throw IllegalStateException.
            return setBills.values().stream()
                    .collect(Collectors.toMap(t -> t.getString("number"),
                            t -> t.getDynamicObjectCollection("schemeentry").stream()
                                    .filter(w -> entityType.equals(w.getString("bizbill.number")))
                                    .collect(Collectors.toList())));
        }
    }


    /**
     * 匹配
     * 逻辑：
     * 1、根据方案的单据匹配字段获取单据内的匹配字段取值
     * 2、根据方案的匹配方式从名单取值中判断是否匹配以及匹配的类型
     * 3、匹配到一条信息和匹配到多条信息
     * 4、根据系统字段判断 监控还是预警 并返回结果
     */
    private void match(String operateKey, DynamicObject bill, DynamicObject cache, DynamicObject pandaList
            , List<DynamicObject> schemeList, List<PandaCheckResult> results) {
        // menuprop "W" marks a white list; any other value, including null, is handled as a black
        // list.
        Boolean isWhiteList = "W".equals(pandaList.getString("menuprop"));
        DynamicObjectCollection menuList = pandaList.getDynamicObjectCollection("menuentry");

        //匹配组织
        Integer orgMatch = getOrgMatch(cache, pandaList);

        String billNo = bill.getString("billno");
        String pandaNo = pandaList.getString("number");
        // Commas around the key make the check match whole keys only, e.g. ",save," is found in
        // ",save,submit," but not in ",saveas,".
        String opCheck = "," + operateKey + ",";
        // 方案
        for (DynamicObject schema : schemeList) {
            String schemaName = schema.getString("schemename");
            String billcheck = schema.getString("billcheck");
            if (!billcheck.contains(opCheck)) {
                logger.info("单据【{}】匹配名单【{}】方案【{}】操作过滤", billNo, pandaNo, schemaName);
                continue;
            }
            // A scheme whose bill condition the bill does not satisfy is skipped before any field
            // matching.
            if (!isFilterBill(schema.getString("billconditionval_tag"), bill, cache)) {
                logger.info("单据【{}】匹配名单【{}】方案【{}】条件过滤", billNo, pandaNo, schemaName);
                continue;
            }
            PandaCheckResult result = new PandaCheckResult(isWhiteList, orgMatch);

            String fieldKey = schema.getString("billmatchfield");
            // Reads the scheme's bill match field as text, following a nested or multi-value path
            // if needed; any read failure yields null, which never matches.
            String billField = getBillDynamicSafeString(getBillDynamicObject(bill, cache, fieldKey), fieldKey);

            //根据判断 白名单 黑名单 行为不同
            processCheckResult(result, billField, schema, menuList);

            // A negative score means no match; black-list misses end here, while white-list
            // results always carry a score of 0 or more and are kept.
            if (result.getMatchType() >= 0) {
                // 赋值
                result.setPandaNumber(pandaList.getString("number"));
                result.setSchemaName(schemaName);
                result.setBillMatchIdField(schema.getString("billmatchidfield"));
                result.setBillNotifyField(schema.getString("billnotifyfield"));
                result.setMatchTip(schema.getString("matchtip"));
                result.setWarningMsg(schema.getString("warningmsg"));
                logger.info("单据【{}】匹配名单【{}】方案【{}】成功匹配", billNo, pandaNo, schemaName);
                // Results from all lists and schemes for one bill are collected into the same
                // list, which the caller then sorts.
                results.add(result);
            } else {
                logger.info("单据【{}】匹配名单【{}】方案【{}】字段过滤", billNo, pandaNo, schemaName);
            }
        }
    }


    /**
     * 根据字段的首段属性判断取值对象：单据含该属性时取单据，否则取关联对象
     */
    private DynamicObject getBillDynamicObject(DynamicObject bill, DynamicObject cache, String key) {
        // Only the part before the first dot decides which object holds the field, e.g.
        // "org.number" checks for "org"; a key starting with a dot is looked up whole.
        int idx = key.indexOf(DOT);
        key = idx > 0 ? key.substring(0, idx) : key;
        return bill.getDataEntityType().getProperties().containsKey(key) ? bill : cache;
    }

    /**
     * 处理未匹配到行为和风控行为
     */
    private void processCheckResult(PandaCheckResult result, String billField,
                                    DynamicObject schema, List<DynamicObject> menuList) {
        // Scheme code: for white lists, "M" controls when the bill is not on the list; for black
        // lists, "W" controls when it is.
        String controlScheme = schema.getString("scheme");
        if (result.getWhiteList()) {
            //设置白名单信息
            setWhiteMatchScore(billField, schema, menuList, result);
            Boolean match = result.getMatch();
            // Example: a white list with scheme "M" and no hit sets control to true, while a hit
            // sets it to false.
            boolean isWarning = "M".equals(controlScheme) && !match;
            result.setControl(isWarning);
        } else {
            // A black-list score of -1 leaves control unset, so the caller treats the result as
            // not controlling.
            int matchScore = getMatchBillList(billField, schema, menuList);
            result.setMatchType(matchScore);
            if (matchScore >= 0) {
                result.setControl("W".equals(controlScheme));
            }
        }
    }

    /**
     * 设置白名单信息
     */
    private void setWhiteMatchScore(String billField, DynamicObject schema, List<DynamicObject> menuList, PandaCheckResult result) {
        // Match way "E" means exact equality; any other way scores as fuzzy and is tested by
        // containment.
        String matchWay = schema.getString("matchway");
        String menuField = schema.getString("menumatchfield");
        // Unlike getMatchBillList, the score does not depend on a hit, e.g. fuzzy on menuname
        // gives 3 + 1 = 4 whether or not the bill is on the list.
        int wayScore = "E".equals(matchWay) ? 0 : MATCH_FIELD_NUM;

        int menuScore = getMenuScore(menuField);

        boolean isMatch;
        // A blank bill value never counts as being on the white list.
        if (StringUtils.isBlank(billField)) {
            isMatch = false;
        } else {
            List<String> menuValList = menuList.stream().map(t -> t.getString(menuField))
                    .filter(StringUtils::isNotBlank)
                    .flatMap(t -> {
                        // Custom names can hold several values split by semicolons; full-width
                        // semicolons are changed to ASCII first, so "A；B;C" gives A, B and C, and
                        // empty pieces are dropped.
                        if ("menucusname".equals(menuField)) {
                            return Arrays.stream(StringUtils.split(t.replaceAll("；", ";"), ";"));
                        }
                        return Stream.of(t);
                    })
                    .collect(Collectors.toList());
            // Fuzzy means the bill value contains a list value, e.g. bill value "ABC Trading"
            // matches list entry "ABC".
            isMatch = "E".equals(matchWay) ? menuValList.contains(billField) : menuValList.stream().anyMatch(billField::contains);
        }
        result.setMatchType(wayScore + menuScore);
        result.setMatch(isMatch);
    }

    /**
     * 为了精准匹配每个单据相匹配的文件的执行方案 通过匹配规则 单据匹配字段  和  菜单名类型  匹配权重 越高 说明匹配越精准 使用权重最高的方案
     */
    private int getMatchBillList(String billField, DynamicObject schema, List<DynamicObject> menuList) {
        // A blank bill value never matches a black list.
        if (StringUtils.isBlank(billField)) {
            return -1;
        }
        String matchWay = schema.getString("matchway");
        String menuField = schema.getString("menumatchfield");
        int menuScore = getMenuScore(menuField);

        List<String> menuValList = menuList.stream().map(t -> t.getString(menuField))
                .filter(StringUtils::isNotBlank)
                .flatMap(t -> {
                    if ("menucusname".equals(menuField)) {
                        return Arrays.stream(StringUtils.split(t.replaceAll("；", ";"), ";"));
                    }
                    return Stream.of(t);
                }).collect(Collectors.toList());

        if ("E".equals(matchWay)) {
            // Exact hit scores only the list-field weight: 0 for menuno, 1 for menuname, 2 for
            // anything else.
            if (menuValList.contains(billField)) {
                //完全匹配 只计名单字段分
                return menuScore;
            }
        } else if ("M".equals(matchWay)) {
            for (String menuVal : menuValList) {
                // The first list value found inside the bill value ends the search, e.g. fuzzy on
                // menucusname scores 3 + 2 = 5.
                if (billField.contains(menuVal)) {
                    //模糊匹配 额外加3分
                    return MATCH_FIELD_NUM + menuScore;
                }
            }
        }
        // Reached on a miss, and also for any match way other than "E" or "M".
        return -1;
    }

    /**
     * 为了精准匹配每个单据相匹配的文件的执行方案 通过匹配规则单据匹配字段和菜单信息 增加分数权重
     */
    private int getMenuScore(String menuVal) {
        // The weight rises from list number to list name to any other field, including
        // menucusname, which gets the default 2.
        switch (menuVal) {
            case "menuno":
                return 0;
            case "menuname":
                return 1;
            default:
                return 2;
        }
    }

    /**
     * tip：获取创建组织匹配分数  如果匹配分数权重会更高
     */
    private Integer getOrgMatch(DynamicObject bill, DynamicObject pandaList) {
        // The list must have a creating organization, since its number is read without a null
        // check.
        String createOrg = pandaList.getDynamicObject("createorg").getString("number");
        String mainOrg = ((MainEntityType) bill.getDataEntityType()).getMainOrg();
        if (StringUtils.isNotBlank(mainOrg)) {
            // A failed read gives null here, and the score falls back to 1 just as it does for an
            // empty organization.
            Object orgVal = getBillDynamicValSafe(bill, mainOrg);
            if (Objects.nonNull(orgVal)) {
                DynamicObject org = (DynamicObject) orgVal;
                String billOrg = org.getString("number");
                // Numbers are compared, not ids, so 0 means the bill's main organization and the
                // list's creating organization have the same number.
                return createOrg.equals(billOrg) ? 0 : 1;
            }
        }
        return 1;
    }

    private Object getBillDynamicValSafe(DynamicObject object, String key) {
        try {
            // Any exception thrown by the read is logged at info level and turned into null, so a
            // missing field never stops the check.
            return object.get(key);
        } catch (Exception e) {
            logger.info("单据【{}】获取值【{}】失败", object.get("billno"), key);
            return null;
        }
    }

    private String getBillDynamicSafeString(DynamicObject object, String key) {
        try {
            // Only the first path segment is tested for a multi-value base-data field; other
            // dotted keys are read directly with getString.
            if (key.contains(DOT)) {
                int idx = key.indexOf(DOT);
                String entity = key.substring(0, idx);
                Object enObj = object.get(entity);

                if (enObj instanceof MulBasedataDynamicObjectCollection) {
                    MulBasedataDynamicObjectCollection mulBase = (MulBasedataDynamicObjectCollection) enObj;
                    List<String> multiList = new ArrayList<>(mulBase.size());
                    for (DynamicObject dynamicObject : mulBase) {
                        // Each multi-value row holds its referenced record under "fbasedataid";
                        // empty rows are skipped.
                        DynamicObject typeObj = (DynamicObject) dynamicObject.get("fbasedataid");
                        if (typeObj != null) {
                            // Recurses with the rest of the path, so "tags.name" over two rows
                            // gives "a;b".
                            multiList.add(getBillDynamicSafeString(typeObj, key.substring(idx + 1)));
                        }
                    }
                    return StringUtils.join(multiList, ";");
                }
            }
            return object.getString(key);
        } catch (Exception e) {
            // Failure yields null, which callers treat as a blank value that matches nothing.
            logger.info("单据【{}】获取值【{}】失败", object.get("billno"), key);
            return null;
        }
    }

    /**
     * 过滤是否满足条件
     *
     * @param filterStr string
     * @param bill      单据
     * @param cache     关联主数据
     * @return boolean
     */
    private boolean isFilterBill(String filterStr, DynamicObject bill, DynamicObject cache) {
        // A scheme with no condition lets every bill through.
        if(StringUtils.isBlank(filterStr)){
            return true;
        }
        // The condition is stored as serialized CRCondition JSON and is parsed again on every
        // call.
        CRCondition targetCondition = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
        ConditionFactory conditionFactory = new ConditionFactory();
        conditionFactory.init(targetCondition, this.billFormId);

        // The condition is evaluated against a flat copy holding only the fields it names plus id,
        // not against the bill itself.
        DynamicObject obj = convertToPlainObject(bill, cache, getAllFields(targetCondition));
        return conditionFactory.isMatchCondition(obj);
    }

    /**
     * 获取条件中的所有的字段
     *
     * @param targetCondition condition
     * @return list
     */
    private List<String> getAllFields(CRCondition targetCondition) {
        // A condition without filter rows gives no fields; the set removes repeated field names.
        Set<String> fields = Optional.ofNullable(targetCondition
                .getFilterCondition().getFilterRow()).orElse(Collections.emptyList())
                .stream().map(SimpleFilterRow::getFieldName).collect(Collectors.toSet());
        // id is always included alongside the condition's own fields.
        fields.add("id");
        return new ArrayList<>(fields);
    }

    /**
     * 将单据转换成普通单据
     *
     * @param bill   单据
     * @param cache  其他
     * @param fields 所有字段
     * @return DynamicObject
     */
    private DynamicObject convertToPlainObject(DynamicObject bill, DynamicObject cache, List<String> fields) {
        // Each call builds a fresh type, and every field, dotted ones included, is registered
        // under its full key as one simple property.
        DynamicObjectType dt = new DynamicObjectType("PlainObject");
        DynamicObject obj = new DynamicObject(dt, true);
        // Properties are registered and values set between beginInit and endInit, so the object is
        // finished only after all fields are filled.
        obj.beginInit();

        for (String field : fields) {
            // Each field is read from the bill when its first segment is a bill property and from
            // the related object otherwise.
            DynamicObject object = getBillDynamicObject(bill, cache, field);
            Class<?> propertyType = getPropertyType(field, object);
            DynamicSimpleProperty property = new DynamicSimpleProperty(field, propertyType, null);
            dt.registerSimpleProperty(property);

            Object val;
            // Localized text is stored as a plain string read with getString; other types keep the
            // raw value.
            if (ILocaleString.class.equals(property.getPropertyType())) {
                val = object.getString(field);
            } else {
                val = object.get(field);
            }
            property.setValueFast(obj, val);
        }

        obj.endInit();
        return obj;
    }

    /**
     * 判断字段属性 应该具有的值
     *
     * @param field 字段key
     * @param bill  单据
     * @return Class类
     */
    private Class<?> getPropertyType(String field, DynamicObject bill) {
        int idx = field.indexOf(DOT);
        if (idx < 0) {
            // A plain key takes its type straight from the entity's properties.
            return bill.getDataEntityType().getProperties().get(field).getPropertyType();
        } else {
            // An empty reference gives no type to follow, and its value is read as null.
            DynamicObject ref = bill.getDynamicObject(field.substring(0, idx));
            // Walks one segment at a time, e.g. "org.name" reads the org reference and then the
            // type of its name property.
            return ref == null ? Object.class : getPropertyType(field.substring(idx + 1), ref);
        }
    }
}
