/*
 * Turns questions from a generated workflow response into GoalDetail rows, and reads stored rows
 * back as QuestionResponse objects. On save, each generated question becomes an entity, its option
 * list is written to JSON text, the repository saves it, and the saved entity goes through
 * convertToResponse. getQuestionsByGoalId loads rows by goal id and runs each one through the same
 * converter, so stored and returned questions have the same shape. The one ObjectMapper writes
 * options on save and parses them on read. The private template helpers fill a GoalDetail with a
 * mock question, chosen by subject, difficulty, question type and keywords in the goal text.
 */
package com.example.baseserver.service;

import com.example.baseserver.dto.CozeWorkflowResponse;
import com.example.baseserver.dto.QuestionResponse;
import com.example.baseserver.entity.GoalDetail;
import com.example.baseserver.repository.GoalDetailRepository;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * AI出题服务
 * 保存Coze生成的题目并提供查询，另含模拟出题的模板逻辑
 */
@Service
public class AIQuestionService {
    
    private static final Logger logger = LoggerFactory.getLogger(AIQuestionService.class);
    
    @Autowired
    private GoalDetailRepository goalDetailRepository;
    
    /**
     * Options are stored as JSON array text made by this mapper and parsed back by the same mapper
     * in convertToResponse, so both ends share the default Jackson configuration.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    
    /**
     * 生成模拟选择题
     */
    private void generateMockMultipleChoice(GoalDetail goalDetail, String subject, String difficulty) {
        // The shorter overloads pass a null goalContent, which skips every derivative-keyword
        // branch, so the choice rests on subject and difficulty alone.
        generateMockMultipleChoice(goalDetail, subject, difficulty, null);
    }
    
    private void generateMockMultipleChoice(GoalDetail goalDetail, String subject, String difficulty, String goalContent) {
        String content = generateQuestionContent(subject, difficulty, "选择题", goalContent);
        List<String> options = generateOptions(subject, difficulty, goalContent);
        // generateOptions has already shuffled the list, so the answer is whichever option lands
        // first; for derivative content it could be "6x + 2" on one call and "2x" on the next.
        String answer = options.get(0); // 简化：第一个为正确答案
        
        goalDetail.setQuestion(content);
        try {
            goalDetail.setOptions(objectMapper.writeValueAsString(options));
        } catch (JsonProcessingException e) {
            // If serialization fails, this fixed four-letter array still gives a column value that
            // convertToResponse can parse as a list.
            goalDetail.setOptions("[\"A\", \"B\", \"C\", \"D\"]");
        }
        goalDetail.setAnswer(answer);
    }
    
    /**
     * 生成模拟填空题
     */
    private void generateMockFillInBlank(GoalDetail goalDetail, String subject, String difficulty) {
        generateMockFillInBlank(goalDetail, subject, difficulty, null);
    }
    
    private void generateMockFillInBlank(GoalDetail goalDetail, String subject, String difficulty, String goalContent) {
        String content = generateQuestionContent(subject, difficulty, "填空题", goalContent);
        String answer = generateFillInBlankAnswer(subject, difficulty, goalContent);
        
        goalDetail.setQuestion(content);
        goalDetail.setAnswer(answer);
        // A fill-in-blank row carries no options, so convertToResponse skips option parsing and
        // leaves the response options unset.
        goalDetail.setOptions(null);
    }
    
    /**
     * 根据科目和难度生成题目内容
     */
    private String generateQuestionContent(String subject, String difficulty, String type) {
        return generateQuestionContent(subject, difficulty, type, null);
    }
    
    /**
     * The template map is rebuilt on every call. Keys join subject, difficulty and type with
     * underscores, using the same Chinese labels the callers pass, so only exact label matches
     * find a list.
     */
    private String generateQuestionContent(String subject, String difficulty, String type, String goalContent) {
        // 简化的题目模板库
        Map<String, List<String>> questionTemplates = new HashMap<>();
        
        // 数学题目 - 基础
        questionTemplates.put("数学_简单_选择题", Arrays.asList(
            "下列哪个函数是一次函数？",
            "二次函数的图像是什么形状？",
            "平行线的斜率有什么关系？"
        ));
        questionTemplates.put("数学_中等_选择题", Arrays.asList(
            "解方程 2x + 5 = 11，x = ?",
            "三角形的内角和是多少度？",
            "圆的面积公式是什么？",
            "函数 f(x) = x² 的导数是？",
            "求函数 f(x) = 3x² + 2x + 1 在 x = 1 处的导数值"
        ));
        questionTemplates.put("数学_困难_选择题", Arrays.asList(
            "函数 f(x) = sin(x) 的导数是？",
            "求函数 f(x) = e^x 的导数",
            "复合函数 f(g(x)) 的导数公式是？",
            "函数 f(x) = ln(x) 的导数是？"
        ));
        
        // 数学题目 - 导数专项
        questionTemplates.put("数学_导数_选择题", Arrays.asList(
            "函数 f(x) = x³ 的导数是？",
            "求函数 f(x) = 2x² - 3x + 1 的导数",
            "函数 f(x) = cos(x) 的导数是？",
            "利用导数求函数 f(x) = x² - 4x + 3 的极值点"
        ));
        questionTemplates.put("数学_导数_填空题", Arrays.asList(
            "函数 f(x) = x⁴ 的导数是 ______",
            "若 f(x) = ax² + bx + c，则 f'(x) = ______",
            "函数 f(x) = tan(x) 的导数是 ______",
            "复合函数求导法则：[f(g(x))]' = ______"
        ));
        
        // 英语题目
        questionTemplates.put("英语_简单_选择题", Arrays.asList(
            "\"Hello\" 的中文意思是什么？",
            "下列哪个是正确的英语问候语？",
            "\"Thank you\" 的回答是什么？"
        ));
        
        // 物理题目
        questionTemplates.put("物理_中等_填空题", Arrays.asList(
            "牛顿第一定律又称为______定律",
            "光在真空中的传播速度是______m/s",
            "重力加速度g的标准值是______m/s²"
        ));
        
        // 检查是否是导数相关的数学问题
        if (goalContent != null && "数学".equals(subject)) {
            // These nine keywords are repeated in generateOptions; changing the list in one place
            // but not the other lets a question and its options come from different branches.
            boolean isDerivativeRelated = goalContent.contains("导数") || goalContent.contains("微分") || 
                                        goalContent.contains("求导") || goalContent.contains("导函数") ||
                                        goalContent.contains("切线") || goalContent.contains("斜率") ||
                                        goalContent.contains("极值") || goalContent.contains("最值") ||
                                        goalContent.contains("单调性");
            
            if (isDerivativeRelated) {
                // 使用导数专项题库
                String specialKey = subject + "_导数_" + type;
                List<String> specialTemplates = questionTemplates.get(specialKey);
                if (specialTemplates != null && !specialTemplates.isEmpty()) {
                    Random random = new Random();
                    // A new Random is built per call, and the template is picked uniformly by
                    // index within the list's size.
                    return specialTemplates.get(random.nextInt(specialTemplates.size()));
                }
            }
        }
        
        // For subject 数学, difficulty 中等 and type 选择题 the key is "数学_中等_选择题", which picks one of
        // five templates. A null subject or difficulty turns into the text "null" inside the key,
        // so nothing matches.
        String key = subject + "_" + difficulty + "_" + type;
        List<String> templates = questionTemplates.get(key);
        
        if (templates != null && !templates.isEmpty()) {
            Random random = new Random();
            return templates.get(random.nextInt(templates.size()));
        }
        
        // 默认题目
        if ("数学".equals(subject)) {
            // When the key has no list, math falls back by difficulty. Any value other than 简单 or
            // 中等, including null, gets the hardest fallback.
            if ("简单".equals(difficulty)) {
                return "求解一元一次方程：3x + 5 = 14";
            } else if ("中等".equals(difficulty)) {
                return "求函数 f(x) = x² - 2x + 1 的最小值";
            } else {
                return "证明：函数 f(x) = x³ - 3x² + 2 在区间 [0, 2] 上的单调性";
            }
        } else if ("英语".equals(subject)) {
            return "请翻译下列句子：The weather is very nice today.";
        } else if ("物理".equals(subject)) {
            return "一个物体从静止开始做匀加速直线运动，加速度为2m/s²，求3秒后的速度";
        }
        
        // Any other subject is placed into a generic sentence; a null subject would appear there
        // as the text "null".
        return "请根据" + subject + "学科的基础知识，分析并解答相关问题。";
    }
    
    /**
     * 生成选择题选项
     */
    private List<String> generateOptions(String subject, String difficulty) {
        return generateOptions(subject, difficulty, null);
    }
    
    private List<String> generateOptions(String subject, String difficulty, String goalContent) {
        List<String> options = new ArrayList<>();
        
        // The math-by-difficulty branches sit inside the goalContent null check. So a math call
        // with null goalContent skips them and gets the generic 选项A–D set, the same as an unknown
        // subject.
        if (goalContent != null && "数学".equals(subject)) {
            boolean isDerivativeRelated = goalContent.contains("导数") || goalContent.contains("微分") || 
                                        goalContent.contains("求导") || goalContent.contains("导函数") ||
                                        goalContent.contains("切线") || goalContent.contains("斜率") ||
                                        goalContent.contains("极值") || goalContent.contains("最值") ||
                                        goalContent.contains("单调性");
            
            if (isDerivativeRelated) {
                options.addAll(Arrays.asList("2x", "x²", "3x² + 2", "6x + 2"));
            } else if ("简单".equals(difficulty)) {
                options.addAll(Arrays.asList("y = 2x + 1", "y = x²", "y = 3", "y = 1/x"));
            } else {
                options.addAll(Arrays.asList("x = 1", "x = 2", "x = 3", "x = 0"));
            }
        } else if ("英语".equals(subject)) {
            options.addAll(Arrays.asList("你好", "再见", "谢谢", "不客气"));
        } else {
            options.addAll(Arrays.asList("选项A", "选项B", "选项C", "选项D"));
        }
        
        // The in-place shuffle gives the option order on each call, and the caller relies on it
        // when it takes the first element as the answer.
        Collections.shuffle(options);
        return options;
    }
    
    /**
     * 生成填空题答案
     */
    private String generateFillInBlankAnswer(String subject, String difficulty) {
        return generateFillInBlankAnswer(subject, difficulty, null);
    }
    
    private String generateFillInBlankAnswer(String subject, String difficulty, String goalContent) {
        // This check looks only for "导数", a narrower test than the nine-keyword check in the other
        // helpers. Goal text that holds only "切线" gets a derivative question template here but
        // falls through to the subject answer "π".
        if (goalContent != null && goalContent.contains("导数") && "数学".equals(subject)) {
            return "4x³"; // 示例导数答案
        }
        if ("物理".equals(subject)) {
            return "惯性";
        } else if ("数学".equals(subject)) {
            return "π";
        }
        return "标准答案";
    }
    
    /**
     * 生成英语单词对
     */
    private Map<String, String> generateWordPair(String difficulty) {
        // The result always holds exactly one entry: a random word from the list for the
        // difficulty, split at ':' into an English key and a Chinese value. Any difficulty other
        // than 简单 uses the second list.
        Map<String, String> wordPairs = new HashMap<>();
        
        if ("简单".equals(difficulty)) {
            String[] words = {"apple:苹果", "book:书", "cat:猫", "dog:狗", "eat:吃"};
            String[] parts = words[new Random().nextInt(words.length)].split(":");
            wordPairs.put(parts[0], parts[1]);
        } else {
            String[] words = {"beautiful:美丽的", "important:重要的", "necessary:必要的", "different:不同的"};
            String[] parts = words[new Random().nextInt(words.length)].split(":");
            wordPairs.put(parts[0], parts[1]);
        }
        
        return wordPairs;
    }
    
    
    /**
     * 根据目标ID获取所有关联的AI题目
     */
    public List<QuestionResponse> getQuestionsByGoalId(Long goalId) {
        // A goal with no rows gives an empty list, not null. The order follows what the repository
        // returns.
        List<GoalDetail> goalDetails = goalDetailRepository.findByGoalId(goalId);
        List<QuestionResponse> responses = new ArrayList<>();
        
        for (GoalDetail detail : goalDetails) {
            responses.add(convertToResponse(detail));
        }
        
        return responses;
    }
    
    /**
     * 将GoalDetail实体转换为QuestionResponse
     */
    private QuestionResponse convertToResponse(GoalDetail goalDetail) {
        // The before-and-after goalId logging only records whether the entity and the response
        // agree; it does not change the result.
        logger.info("🔍 开始转换响应对象 - detailId: {}, 实体goalId: {}", 
                   goalDetail.getDetailId(), goalDetail.getGoalId());
        
        QuestionResponse response = new QuestionResponse();
        response.setDetailId(goalDetail.getDetailId());
        
        logger.info("🔍 设置响应对象goalId前 - 实体goalId: {}, 响应goalId: {}", 
                   goalDetail.getGoalId(), response.getGoalId());
        // The response reads goalId before it is set, so the first log line shows the response's
        // initial value.
        response.setGoalId(goalDetail.getGoalId());
        logger.info("🔍 设置响应对象goalId后 - 实体goalId: {}, 响应goalId: {}", 
                   goalDetail.getGoalId(), response.getGoalId());
        
        response.setContent(goalDetail.getQuestion());
        response.setAnswer(goalDetail.getAnswer());
        response.setDifficulty(goalDetail.getDifficulty());
        response.setKnowledgePoint(goalDetail.getKnowledgePoint());
        response.setContentType(goalDetail.getType());
        response.setExplanation(goalDetail.getExplanation());
        
        logger.info("🔍 完成转换响应对象 - detailId: {}, 实体goalId: {}, 响应goalId: {}, 一致性: {}", 
                   goalDetail.getDetailId(), goalDetail.getGoalId(), response.getGoalId(),
                   Objects.equals(goalDetail.getGoalId(), response.getGoalId()) ? "✅一致" : "❌不一致");
        
        // 解析选项
        if (goalDetail.getOptions() != null) {
            // Null options leave the response options unset, while blank text gives an empty list.
            // Only JsonProcessingException is caught, so a parse failure affects just this field
            // and not the whole conversion.
            try {
                String optionsStr = goalDetail.getOptions();
                // 检查JSON字符串是否有效
                if (optionsStr != null && !optionsStr.trim().isEmpty()) {
                    // 处理可能的字符串格式问题
                    String cleanedOptionsStr = optionsStr;
                    // This handles options stored as a quoted JSON string instead of a raw array.
                    // For example, "[\"x\",\"y\"]" wrapped in outer quotes loses the quotes, then
                    // has \" replaced by ", giving ["x","y"], which parses to two options.
                    if (optionsStr.startsWith("\"") && optionsStr.endsWith("\"")) {
                        // 移除外层引号并处理转义字符
                        cleanedOptionsStr = optionsStr.substring(1, optionsStr.length() - 1)
                                                     .replace("\\\"", "\"");
                    }
                    
                    TypeReference<List<String>> typeRef = new TypeReference<List<String>>() {};
                    // The TypeReference keeps the generic element type, so the result is a
                    // List<String> rather than a list of untyped objects.
                    List<String> options = objectMapper.readValue(cleanedOptionsStr, typeRef);
                    response.setOptions(options);
                } else {
                    response.setOptions(new ArrayList<>());
                }
            } catch (JsonProcessingException e) {
                // The failure is logged with the detail id, and the response still goes back with
                // an empty option list.
                logger.error("解析题目[{}]选项失败: {}", goalDetail.getDetailId(), e.getMessage());
                // 如果解析失败，设置为空列表，避免返回null
                response.setOptions(new ArrayList<>());
            }
        }
        
        return response;
    }
    
    /**
     * 保存Coze生成的题目到goal_of_detail表
     * 
     * @param cozeResponse Coze工作流返回的响应
     * @param goalId 目标ID
     * @param subject 科目名称
     * @return 保存成功的题目列表
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public List<QuestionResponse> saveCozeQuestionsToGoalDetail(CozeWorkflowResponse cozeResponse, 
                                                               Long goalId, String subject) {
        
        // NOT_SUPPORTED runs this method outside any transaction and suspends a caller's
        // transaction, so a failed save never rolls back questions saved earlier in the loop.
        List<QuestionResponse> savedQuestions = new ArrayList<>();
        
        logger.info("准备保存Coze生成的题目到数据库，目标ID: {}, 科目: {}", goalId, subject);
        
        // 验证Coze响应是否有效
        if (cozeResponse == null || !cozeResponse.getSuccess() || 
            cozeResponse.getQuestions() == null) {
            // With a null response, a false success flag or a null question list, nothing is saved
            // and an empty list is returned.
            logger.warn("Coze响应无效或无题目数据，目标ID: {}, 响应状态: {}, 题目数量: {}", 
                       goalId, 
                       (cozeResponse != null ? cozeResponse.getSuccess() : "null"),
                       (cozeResponse != null && cozeResponse.getQuestions() != null ? 
                        cozeResponse.getQuestions().size() : 0));
            return savedQuestions;
        }
        
        logger.info("开始保存Coze生成的{}道题目到goal_of_detail表，目标ID: {}, 科目: {}", 
                   cozeResponse.getQuestions().size(), goalId, subject);
        
        // questionIndex counts from 1 and is used only in log messages.
        int questionIndex = 0;
        for (CozeWorkflowResponse.GeneratedQuestion generatedQuestion : cozeResponse.getQuestions()) {
            questionIndex++;
            
            try {
                // The preview is the first 50 characters, and "..." is appended even when the
                // question is shorter than that.
                logger.info("🔍 开始保存第{}道题目，目标ID: {}, 题目内容: {}", 
                           questionIndex, goalId, 
                           generatedQuestion.getQuestion() != null ? 
                           generatedQuestion.getQuestion().substring(0, Math.min(50, generatedQuestion.getQuestion().length())) + "..." : "无题目内容");
                
                // 创建GoalDetail实体
                GoalDetail goalDetail = new GoalDetail();
                
                // 在设置之前验证goalId参数
                logger.info("🔍 设置goalId前 - 传入的goalId: {}, goalId类型: {}", 
                           goalId, goalId != null ? goalId.getClass().getSimpleName() : "null");
                
                // Every row gets the caller's goalId, whatever the generated question holds, and
                // gets the current time as its creation time.
                goalDetail.setGoalId(goalId);
                goalDetail.setType(generatedQuestion.getType());
                goalDetail.setQuestion(generatedQuestion.getQuestion());
                goalDetail.setAnswer(generatedQuestion.getAnswer());
                goalDetail.setDifficulty(generatedQuestion.getDifficulty());
                goalDetail.setKnowledgePoint(generatedQuestion.getKnowledgePoint());
                goalDetail.setExplanation(generatedQuestion.getExplanation());
                goalDetail.setCreateTime(LocalDateTime.now());
                
                logger.debug("题目详情 - 目标ID: {}, 类型: {}, 难度: {}, 知识点: {}", 
                           goalId, 
                           generatedQuestion.getType(),
                           generatedQuestion.getDifficulty(),
                           generatedQuestion.getKnowledgePoint());
                
                // 处理选择题选项
                if (generatedQuestion.getOptions() != null && !generatedQuestion.getOptions().isEmpty()) {
                    // Options are written only for a non-empty list. A null or empty list leaves
                    // the new entity's options unset, and such rows read back without parsed
                    // options.
                    try {
                        String optionsJson = objectMapper.writeValueAsString(generatedQuestion.getOptions());
                        goalDetail.setOptions(optionsJson);
                        logger.debug("题目选项已序列化，目标ID: {}, 选项数量: {}", 
                                   goalId, generatedQuestion.getOptions().size());
                    } catch (JsonProcessingException e) {
                        logger.error("序列化题目选项失败，目标ID: {}, 错误: {}", goalId, e.getMessage());
                        // A serialization failure still saves the question, just without options.
                        goalDetail.setOptions(null); // 如果序列化失败，设置为null
                    }
                }
                
                // 在保存到数据库前最终验证goal_id
                logger.info("🔍 准备保存到数据库，验证goal_id一致性 - 请求目标ID: {}, 实体目标ID: {}", 
                           goalId, goalDetail.getGoalId());
                
                // 验证保存前的完整实体信息
                logger.info("🔍 保存前实体完整信息 - goalId: {}, type: {}, difficulty: {}", 
                           goalDetail.getGoalId(), goalDetail.getType(), goalDetail.getDifficulty());
                
                // 保存到数据库
                logger.info("🔍 正在执行数据库保存操作...");
                // Each question is saved in its own transaction. An exception from any step in
                // this block is caught below, so the loop moves on to the next question and the
                // returned list holds only the questions that succeeded.
                GoalDetail savedDetail = goalDetailRepository.save(goalDetail);
                logger.info("🔍 数据库保存操作完成");
                
                logger.info("🔍 保存后验证 - detail_id: {}, 保存后目标ID: {}, 原始目标ID: {}, goal_id一致性: {}", 
                           savedDetail.getDetailId(), savedDetail.getGoalId(), goalId,
                           Objects.equals(savedDetail.getGoalId(), goalId) ? "✅一致" : "❌不一致");
                
                logger.info("保存题目详情成功: goalId={}, type={}, question={}", 
                           savedDetail.getGoalId(), 
                           savedDetail.getType(), 
                           savedDetail.getQuestion());
                
                // 验证保存的goal_id是否正确
                if (!Objects.equals(savedDetail.getGoalId(), goalId)) {
                    // A goalId mismatch after saving is only logged, and the question is still
                    // added to the result.
                    logger.error("严重错误：保存的题目goal_id与预期不一致！预期: {}, 实际: {}, detail_id: {}", 
                               goalId, savedDetail.getGoalId(), savedDetail.getDetailId());
                }
                
                logger.info("题目保存详情 - detail_id: {}, 题目: {}, 答案: {}", 
                           savedDetail.getDetailId(),
                           savedDetail.getQuestion() != null ? savedDetail.getQuestion().substring(0, Math.min(50, savedDetail.getQuestion().length())) + "..." : "无题目内容",
                           savedDetail.getAnswer());
                
                // 转换为响应对象
                QuestionResponse response = convertToResponse(savedDetail);
                // The response is built from the saved entity, so it carries the detailId assigned
                // on save.
                savedQuestions.add(response);
                
                logger.info("第{}道题目保存完成，目标ID: {}", questionIndex, goalId);
                
            } catch (Exception e) {
                logger.error("保存第{}道题目失败，目标ID: {}, 错误: {}", 
                           questionIndex, goalId, e.getMessage(), e);
                // 继续处理下一道题目，不中断整个流程
            }
        }
        
        logger.info("完成保存Coze题目，成功保存{}道题目", savedQuestions.size());
        // The list may be shorter than the generated question list; its size equals the number of
        // questions saved and converted without an exception.
        return savedQuestions;
    }
}
