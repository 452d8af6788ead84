/*
 * Persists one user's progress toward one achievement type, copying the type's code, name,
 * description, icon and target value from AchievementType when the row is built. A new row starts
 * with progress 0 and isAchieved 0. The answering tests read isAchieved as 1 once a tier is won,
 * and they expect one row per AchievementType value for each user.
 */
package com.example.baseserver.entity;

import com.example.baseserver.enums.AchievementType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

/**
 * 用户成就实体，每个用户每种成就类型一行
 */
@Entity
@Table(name = "achievement")
@Data
@NoArgsConstructor
public class Achievement {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "achievement_id")
    private Long achievementId;

    @Column(name = "user_id", nullable = false)
    private Long userId;

    /**
     * AchievementType 的 code
     */
    @Column(name = "achievement_type", nullable = false)
    private String achievementType;

    @Column(name = "achievement_name")
    private String achievementName;

    @Column(name = "description")
    private String description;

    @Column(name = "icon_resource")
    private String iconResource;

    @Column(name = "target_value")
    private Integer targetValue;

    @Column(name = "current_progress")
    private Integer currentProgress;

    /**
     * 0:未获得, 1:已获得
     */
    @Column(name = "is_achieved")
    private Integer isAchieved;

    @Column(name = "achieve_date")
    private LocalDateTime achieveDate;

    @Column(name = "create_time")
    private LocalDateTime createTime;

    // 按成就类型创建未获得的成就记录
    public Achievement(Long userId, AchievementType type) {
        // Rows hold the type's code string, not the enum, so existing rows match a type only while
        // its code stays unchanged.
        this.userId = userId;
        this.achievementType = type.getCode();
        this.achievementName = type.getName();
        this.description = type.getDescription();
        this.iconResource = type.getIconResource();
        this.targetValue = type.getTargetValue();
        this.currentProgress = 0;
        this.isAchieved = 0;
    }

    /**
     * Fills createTime on insert only when it is still null, so a value set before the save is
     * kept.
     */
    @PrePersist
    protected void onCreate() {
        if (createTime == null) {
            createTime = LocalDateTime.now();
        }
    }
}
