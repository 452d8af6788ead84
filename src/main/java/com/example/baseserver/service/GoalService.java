package com.example.baseserver.service;

import com.example.baseserver.dto.GoalDTO;
import com.example.baseserver.dto.GoalRequest;
import com.example.baseserver.dto.GoalStatisticsDTO;
import com.example.baseserver.entity.Goal;

import java.util.List;

public interface GoalService {
    /**
     * 创建目标
     *
     * @param goalRequest 目标请求参数
     * @return 创建的目标信息
     */
    GoalDTO createGoal(GoalRequest goalRequest);

    /**
     * 根据用户ID获取今天的目标列表
     *
     * @param userId 用户ID
     * @return 今天目标列表
     */
    List<GoalDTO> getTodayGoalsByUserId(Long userId);

    /**
     * 根据用户ID和周偏移量查询某周的目标列表
     *
     * @param userId 用户ID
     * @param weekOffset 周偏移量（0为本周，-1为上周）
     * @return 指定周的目标列表
     */
    List<GoalDTO> getWeekGoalsByUserId(Long userId, Integer weekOffset);

    /**
     * 获取用户在时间周期内的所有目标
     *
     * @param userId 用户ID
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @return 目标列表
     */
    List<GoalDTO> getGoalsByUserIdAndDateRange(Long userId, String startDate, String endDate);

    /**
     * 开始指定的目标
     *
     * @param goalId 目标ID
     * @return 更新后的目标信息
     */
    GoalDTO startGoal(Long goalId);

    /**
     * 获取用户指定状态的目标数量
     *
     * @param userId 用户ID
     * @param status 目标状态
     * @return 目标数量
     */
    Long countGoalsByUserIdAndStatus(Long userId, Integer status);

    /**
     * 将实体类转换为DTO
     *
     * @param goal 目标实体
     * @return 目标DTO
     */
    GoalDTO convertToDTO(Goal goal);

    /**
     * 将请求DTO转换为实体类
     *
     * @param goalRequest 目标请求参数
     * @return 目标实体
     */
    Goal convertToEntity(GoalRequest goalRequest);

    /**
     * 获取用户统计信息
     * @param userId 用户ID
     * @return 统计信息
     */
    GoalStatisticsDTO getUserGoalStatistics(Long userId);

    /**
     * 根据ID获取目标详情
     * @param goalId 目标ID
     * @return 目标详情
     */
    GoalDTO getGoalById(Long goalId);

    /**
     * 删除目标
     * @param goalId 目标ID
     */
    void deleteGoal(Long goalId);
}
