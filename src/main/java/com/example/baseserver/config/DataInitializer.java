/*
 * Seeds the database with demo data at startup, running as a Spring CommandLineRunner. run first
 * adds four users, then one goal with three multiple-choice questions attached to it. Each seeding
 * step checks its own table's row count and does nothing if any row exists, so restarts do not
 * duplicate data. The user and goal checks are independent, so one set can be seeded while the
 * other is skipped. Questions are created only right after the goal is saved, because they need
 * its generated ID.
 */
package com.example.baseserver.config;

import com.example.baseserver.entity.Goal;
import com.example.baseserver.entity.GoalDetail;
import com.example.baseserver.entity.User;
import com.example.baseserver.repository.GoalDetailRepository;
import com.example.baseserver.repository.GoalRepository;
import com.example.baseserver.repository.UserRepository;
import com.example.baseserver.service.UserService;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

/**
 * 数据初始化配置类
 * 启动时插入一些固定的用户数据用于测试
 */
@Component
public class DataInitializer implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(DataInitializer.class);

    private final UserRepository userRepository;
    private final GoalRepository goalRepository;
    private final GoalDetailRepository goalDetailRepository;
    /**
     * Used only to hash the seed passwords before they are saved.
     */
    private final UserService userService;

    @Override
    public void run(String... args) throws Exception {
        initializeUsers();
        initializeGoalDetails();
    }

    private void initializeUsers() {
        // Any existing row counts, even a user not in this seed list, and it suppresses all four
        // inserts.
        if (userRepository.count() > 0) {
            log.info("中小学学习搭子用户数据已存在，跳过初始化");
            return;
        }

        log.info("开始初始化中小学学习搭子用户数据...");


        User admin = new User();
        admin.setUsername("admin");
        // The stored password is the result of UserService.encodePassword, not the plain text.
        admin.setPassword(userService.encodePassword("123456"));
        admin.setGrade("高三");
        admin.setAvatarUrl("https://example.com/avatar/admin.jpg");
        userRepository.save(admin);

        // 初中学生用户
        User user1 = new User();
        user1.setUsername("xiaoming");
        user1.setPassword(userService.encodePassword("123456"));
        user1.setGrade("初三");
        user1.setAvatarUrl("https://example.com/avatar/xiaoming.jpg");
        userRepository.save(user1);

        // 高中学生用户
        User user2 = new User();
        user2.setUsername("xiaohong");
        user2.setPassword(userService.encodePassword("123456"));
        user2.setGrade("高二");
        user2.setAvatarUrl("https://example.com/avatar/xiaohong.jpg");
        userRepository.save(user2);

        // 初中学生用户
        User user3 = new User();
        user3.setUsername("xiaogang");
        user3.setPassword(userService.encodePassword("123456"));
        user3.setGrade("初二");
        user3.setAvatarUrl("https://example.com/avatar/xiaogang.jpg");
        userRepository.save(user3);

        // Counts the table again after saving, which gives four when it started empty.
        log.info("中小学学习搭子用户数据初始化完成，共创建 {} 个用户", userRepository.count());
    }

    private void initializeGoalDetails() {
        // Only the goal table is checked: an existing goal skips both the goal and its questions,
        // while existing goal details alone do not stop seeding.
        if (goalRepository.count() > 0) {
            log.info("目标数据已存在，跳过初始化");
            return;
        }

        log.info("开始初始化测试目标数据...");

        Goal testGoal = new Goal();
        // A fixed owner ID; the goal is linked by this number and not by a reference to the users
        // saved above.
        testGoal.setUserId(1L);
        testGoal.setType("DAILY");
        testGoal.setKnowledgePoint("数学基础练习");
        testGoal.setDifficulty("EASY");
        testGoal.setTotalQuantity(5);
        testGoal.setCompletedQuantity(0);
        testGoal.setEstimatedTime(30);
        testGoal.setStatus(0);
        testGoal.setCreateTime(LocalDateTime.now());
        testGoal.setAnswerDuration(0);

        // The returned entity carries the generated goalId that each question needs as its foreign
        // key.
        Goal savedGoal = goalRepository.save(testGoal);
        log.info("创建测试目标成功，目标ID: {}", savedGoal.getGoalId());

        createTestQuestions(savedGoal.getGoalId());

        log.info("测试目标数据初始化完成");
    }

    private void createTestQuestions(Long goalId) {
        log.info("开始为目标ID: {} 创建测试题目", goalId);

        // 创建第一道题目
        GoalDetail question1 = new GoalDetail();
        question1.setGoalId(goalId);
        question1.setType("选择题");
        question1.setQuestion("计算 2 + 3 = ?");
        // Options are stored as a single JSON array string, and the answer holds the matching
        // option text (here 5) rather than an index.
        question1.setOptions("[\"3\", \"4\", \"5\", \"6\"]");
        question1.setAnswer("5");
        question1.setDifficulty("简单");
        question1.setKnowledgePoint("加法运算");
        question1.setExplanation("2加3等于5，这是基本的加法运算。");
        question1.setCreateTime(LocalDateTime.now());
        goalDetailRepository.save(question1);

        // 创建第二道题目
        GoalDetail question2 = new GoalDetail();
        question2.setGoalId(goalId);
        question2.setType("选择题");
        question2.setQuestion("计算 8 - 3 = ?");
        question2.setOptions("[\"4\", \"5\", \"6\", \"7\"]");
        question2.setAnswer("5");
        question2.setDifficulty("简单");
        question2.setKnowledgePoint("减法运算");
        question2.setExplanation("8减3等于5，这是基本的减法运算。");
        question2.setCreateTime(LocalDateTime.now());
        goalDetailRepository.save(question2);

        // 创建第三道题目
        GoalDetail question3 = new GoalDetail();
        question3.setGoalId(goalId);
        question3.setType("选择题");
        question3.setQuestion("计算 4 × 2 = ?");
        question3.setOptions("[\"6\", \"7\", \"8\", \"9\"]");
        question3.setAnswer("8");
        question3.setDifficulty("简单");
        question3.setKnowledgePoint("乘法运算");
        question3.setExplanation("4乘以2等于8，这是基本的乘法运算。");
        question3.setCreateTime(LocalDateTime.now());
        goalDetailRepository.save(question3);

        log.info("为目标ID: {} 创建了3道测试题目", goalId);
    }

    /**
     * Constructor injection: Spring supplies all four dependencies when it creates this component.
     */
    public DataInitializer(final UserRepository userRepository, final GoalRepository goalRepository, final GoalDetailRepository goalDetailRepository, final UserService userService) {
        this.userRepository = userRepository;
        this.goalRepository = goalRepository;
        this.goalDetailRepository = goalDetailRepository;
        this.userService = userService;
    }
}
