/*
 * Defines the fixed catalogue of achievements, where each constant carries a lookup code, a
 * display name, a description, an icon resource name and a numeric threshold. fromCode maps a
 * stored code back to its constant. getSubjectExpert maps a subject name to one of the five
 * per-subject constants. The is* predicates sort constants into categories by identity checks. The
 * threshold's unit depends on the category, so callers must read targetValue together with the
 * matching predicate.
 */
package com.example.baseserver.enums;

/**
 * 成就类型枚举 - 定义所有可能的成就
 */
public enum AchievementType {
    
    // 学习时长成就
    STUDY_TIME_30MIN("STUDY_TIME_30MIN", "学习萌新", "累计学习30分钟", "achievement_study_30min.png", 30),
    /**
     * For study-time entries the threshold is in minutes: 1 hour is 60, and 100 hours is 100 × 60
     * = 6000.
     */
    STUDY_TIME_1H("STUDY_TIME_1H", "初学者", "累计学习1小时", "achievement_study_1h.png", 60),
    STUDY_TIME_5H("STUDY_TIME_5H", "学习新手", "累计学习5小时", "achievement_study_5h.png", 300),
    STUDY_TIME_10H("STUDY_TIME_10H", "勤奋学者", "累计学习10小时", "achievement_study_10h.png", 600),
    STUDY_TIME_50H("STUDY_TIME_50H", "学习达人", "累计学习50小时", "achievement_study_50h.png", 3000),
    STUDY_TIME_100H("STUDY_TIME_100H", "学习大师", "累计学习100小时", "achievement_study_100h.png", 6000),
    
    // 连续学习天数成就
    STREAK_3_DAYS("STREAK_3_DAYS", "三日坚持", "连续学习3天", "achievement_streak_3.png", 3),
    /**
     * Streak thresholds count consecutive days.
     */
    STREAK_7_DAYS("STREAK_7_DAYS", "一周坚持", "连续学习7天", "achievement_streak_7.png", 7),
    STREAK_30_DAYS("STREAK_30_DAYS", "月度坚持", "连续学习30天", "achievement_streak_30.png", 30),
    STREAK_100_DAYS("STREAK_100_DAYS", "百日坚持", "连续学习100天", "achievement_streak_100.png", 100),
    
    // 完成目标成就
    GOALS_3("GOALS_3", "目标入门", "完成3个学习目标", "achievement_goals_3.png", 3),
    /**
     * Goal thresholds count completed goals. FIRST_GOAL also has a threshold of 1, but
     * isGoalAchievement does not include it.
     */
    GOALS_5("GOALS_5", "目标起步", "完成5个学习目标", "achievement_goals_5.png", 5),
    GOALS_10("GOALS_10", "目标新手", "完成10个学习目标", "achievement_goals_10.png", 10),
    GOALS_25("GOALS_25", "目标进阶", "完成25个学习目标", "achievement_goals_25.png", 25),
    GOALS_50("GOALS_50", "目标达人", "完成50个学习目标", "achievement_goals_50.png", 50),
    GOALS_100("GOALS_100", "目标大师", "完成100个学习目标", "achievement_goals_100.png", 100),
    GOALS_500("GOALS_500", "目标专家", "完成500个学习目标", "achievement_goals_500.png", 500),
    
    // 正确率成就
    ACCURACY_80("ACCURACY_80", "准确射手", "单次目标正确率达到80%", "achievement_accuracy_80.png", 80),
    /**
     * Accuracy thresholds are percentages for a single goal, so ACCURACY_100 requires a perfect
     * score.
     */
    ACCURACY_90("ACCURACY_90", "神射手", "单次目标正确率达到90%", "achievement_accuracy_90.png", 90),
    ACCURACY_95("ACCURACY_95", "完美射手", "单次目标正确率达到95%", "achievement_accuracy_95.png", 95),
    ACCURACY_100("ACCURACY_100", "百发百中", "单次目标正确率达到100%", "achievement_accuracy_100.png", 100),
    
    // 特殊科目成就
    MATH_EXPERT("MATH_EXPERT", "数学专家", "完成50个数学目标", "achievement_math_expert.png", 50),
    /**
     * Each subject expert needs 50 goals in one subject. getSubjectExpert reaches these constants
     * from the Chinese subject name.
     */
    CHINESE_EXPERT("CHINESE_EXPERT", "语文专家", "完成50个语文目标", "achievement_chinese_expert.png", 50),
    ENGLISH_EXPERT("ENGLISH_EXPERT", "英语专家", "完成50个英语目标", "achievement_english_expert.png", 50),
    PHYSICS_EXPERT("PHYSICS_EXPERT", "物理专家", "完成50个物理目标", "achievement_physics_expert.png", 50),
    CHEMISTRY_EXPERT("CHEMISTRY_EXPERT", "化学专家", "完成50个化学目标", "achievement_chemistry_expert.png", 50),
    
    // 特殊成就
    FIRST_GOAL("FIRST_GOAL", "初次尝试", "完成第一个学习目标", "achievement_first_goal.png", 1),
    /**
     * A threshold of 1 marks a one-off event. The exceptions below it are PERFECTIONIST (10
     * goals), MARATHON_LEARNER (120 minutes) and DEDICATION (60 minutes), whose values carry
     * units.
     */
    EARLY_BIRD("EARLY_BIRD", "早起鸟儿", "在早上6-8点完成学习目标", "achievement_early_bird.png", 1),
    NIGHT_OWL("NIGHT_OWL", "夜猫子", "在晚上22-24点完成学习目标", "achievement_night_owl.png", 1),
    SPEED_RUNNER("SPEED_RUNNER", "速度之王", "在5分钟内完成一个目标", "achievement_speed_runner.png", 1),
    PERFECTIONIST("PERFECTIONIST", "完美主义者", "连续10个目标都达到100%正确率", "achievement_perfectionist.png", 10),
    WEEKEND_WARRIOR("WEEKEND_WARRIOR", "周末战士", "在周末完成学习目标", "achievement_weekend.png", 1),
    LUNCH_LEARNER("LUNCH_LEARNER", "午休学者", "在中午12-14点完成学习目标", "achievement_lunch.png", 1),
    MARATHON_LEARNER("MARATHON_LEARNER", "马拉松学者", "单次学习超过2小时", "achievement_marathon.png", 120),
    QUICK_STARTER("QUICK_STARTER", "快速启动", "在1分钟内完成一个目标", "achievement_quick.png", 1),
    STEADY_PACE("STEADY_PACE", "稳定节奏", "连续5天每天完成至少1个目标", "achievement_steady.png", 5),
    BURST_MODE("BURST_MODE", "爆发模式", "一天内完成5个目标", "achievement_burst.png", 5),
    SUBJECT_EXPLORER("SUBJECT_EXPLORER", "学科探索者", "尝试3个不同学科", "achievement_explorer.png", 3),
    VARIETY_SEEKER("VARIETY_SEEKER", "多样追求者", "尝试5个不同学科", "achievement_variety.png", 5),
    COMEBACK_KID("COMEBACK_KID", "归来之子", "中断学习后重新开始", "achievement_comeback.png", 1),
    DEDICATION("DEDICATION", "专注奉献", "连续学习超过1小时不间断", "achievement_dedication.png", 60);

    /**
     * In every constant the code is identical to the constant's own name, so fromCode(x.getCode())
     * returns x.
     */
    private final String code;
    private final String name;
    private final String description;
    private final String iconResource;
    /**
     * The meaning of this value depends on the category: minutes, days, goal count, percentage or
     * event count.
     */
    private final int targetValue;

    AchievementType(String code, String name, String description, String iconResource, int targetValue) {
        this.code = code;
        this.name = name;
        this.description = description;
        this.iconResource = iconResource;
        this.targetValue = targetValue;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIconResource() {
        return iconResource;
    }

    public int getTargetValue() {
        return targetValue;
    }

    /**
     * 根据code获取成就类型
     */
    public static AchievementType fromCode(String code) {
        // This is a linear scan over all constants. A null code matches nothing, because
        // equals(null) is false, so it falls through to the exception.
        for (AchievementType type : values()) {
            if (type.getCode().equals(code)) {
                return type;
            }
        }
        // An unknown code throws instead of returning null, unlike getSubjectExpert.
        throw new IllegalArgumentException("Unknown achievement type code: " + code);
    }

    /**
     * 获取科目专家成就
     */
    public static AchievementType getSubjectExpert(String subject) {
        // toLowerCase does not change the Chinese subject names, so matching is effectively exact.
        // A null subject throws a NullPointerException before the switch runs.
        switch (subject.toLowerCase()) {
            case "数学":
                return MATH_EXPERT;
            case "语文":
                return CHINESE_EXPERT;
            case "英语":
                return ENGLISH_EXPERT;
            case "物理":
                return PHYSICS_EXPERT;
            case "化学":
                return CHEMISTRY_EXPERT;
            default:
                // Any other subject, such as "生物", has no expert achievement, and callers get
                // null.
                return null;
        }
    }

    /**
     * 判断是否是科目专家成就
     */
    public boolean isSubjectExpert() {
        // The five constants checked here are the same five that getSubjectExpert can return.
        return this == MATH_EXPERT || this == CHINESE_EXPERT || 
               this == ENGLISH_EXPERT || this == PHYSICS_EXPERT || 
               this == CHEMISTRY_EXPERT;
    }

    /**
     * 判断是否是学习时长成就
     */
    public boolean isStudyTimeAchievement() {
        // The six study-time constants all count cumulative minutes. MARATHON_LEARNER and
        // DEDICATION also use minutes, but they are excluded here.
        return this == STUDY_TIME_30MIN || this == STUDY_TIME_1H || 
               this == STUDY_TIME_5H || this == STUDY_TIME_10H || 
               this == STUDY_TIME_50H || this == STUDY_TIME_100H;
    }

    /**
     * 判断是否是连续天数成就
     */
    public boolean isStreakAchievement() {
        // STEADY_PACE also counts consecutive days, but it is not part of this group.
        return this == STREAK_3_DAYS || this == STREAK_7_DAYS || 
               this == STREAK_30_DAYS || this == STREAK_100_DAYS;
    }

    /**
     * 判断是否是目标完成成就
     */
    public boolean isGoalAchievement() {
        // Only the seven GOALS_* constants are included. FIRST_GOAL, BURST_MODE and the subject
        // experts also count goals but return false here.
        return this == GOALS_3 || this == GOALS_5  || this == GOALS_10 
        || this == GOALS_25 || this == GOALS_50 || this == GOALS_100 
        || this == GOALS_500;
    }

    /**
     * 判断是否是正确率成就
     */
    public boolean isAccuracyAchievement() {
        // PERFECTIONIST relates to 100% accuracy, but it counts goals and so is left out of this
        // group.
        return this == ACCURACY_80 || this == ACCURACY_90 || 
               this == ACCURACY_95 || this == ACCURACY_100;
    }
}
