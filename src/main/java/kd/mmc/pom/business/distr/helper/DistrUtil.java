/*
 * Turns an OperationResult into readable error text. getErrorString collects the top-level
 * message, each error or validation message and the interaction context's simple message. If
 * reading the interaction context throws, it logs the result as JSON and appends the per-key
 * messages from getMesMap. Only when nothing was collected does it fall back to validator errors.
 */
package kd.mmc.pom.business.distr.helper;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;

/**
 *操作结果处理工具
 */
public class DistrUtil {

    private static final Log logger = LogFactory.getLog(DistrUtil.class);

    /**
     * 获取错误信息
     */
    public static String getErrorString(OperationResult optResult) {
        List<IOperateInfo> allErrorOrValidateInfo = optResult.getAllErrorOrValidateInfo();
        StringBuilder sb = new StringBuilder();
        String message = optResult.getMessage();
        // Blank messages and the literal text "null" are skipped, and each kept message ends with
        // CRLF.
        if (message != null && !"".equals(message) && !"null".equals(message)) {
            sb.append(message).append("\r\n");
        }
        for (IOperateInfo errInfo : allErrorOrValidateInfo) {
            message = errInfo.getMessage();
            if (message != null && !"".equals(message) && !"null".equals(message)) {
                sb.append(message).append("\r\n");
            }
        }
        try {
            if (optResult.getInteractionContext() != null) {
                message = optResult.getInteractionContext().getSimpleMessage();
                // The interaction message is appended last, with no separator after it.
                sb.append(message);
            }
        } catch (Exception ex) {
            logger.info("saveOperate" + JSON.toJSON(optResult));
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(ex), ex);
            Map<Object, String> map = getMesMap(optResult);
            sb.append(String.join(",", map.values()));
        }
        // This fallback runs only if every source above produced no text.
        if(sb.length() <1){
            List<ValidateResult> validateErrors = optResult.getValidateResult().getValidateErrors();
            for (ValidateResult validateResult : validateErrors) {
                List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
                String validatorKey = validateResult.getValidatorKey();
                allErrorInfo.forEach(operateErrorInfo -> {
                    String messages = operateErrorInfo.getMessage();
                    // The validator key is prefixed directly to each message, with no separator.
                    sb.append(validatorKey).append(messages);
                });
            }
        }

        return sb.toString();
    }

    /**
     * 取每个错误消息
     *
     * @param optResult 返回结果
     * @return 错误消息Map
     */
    public static Map<Object, String> getMesMap(OperationResult optResult) {
        Map<Object, String> mesMap = new HashMap<>(16);
        try {
            List<IOperateInfo> allErrorOrValidateInfo = optResult.getAllErrorOrValidateInfo();
            String message = optResult.getMessage();
            for (IOperateInfo errInfo : allErrorOrValidateInfo) {
                // Each value is the top-level message followed by the item's own message. A
                // repeated primary key overwrites the earlier entry.
                mesMap.put(errInfo.getPkValue(), message + errInfo.getMessage());
            }
        } catch (Exception ex) {
            // The failure is only logged, and whatever entries were added before it are still
            // returned.
            logger.error(ex);
        }

        return mesMap;
    }
}
