package com.belvetec.ang.ui.main

import androidx.compose.runtime.State

import com.belvetec.ang.dto.GroupMapItem

import kotlinx.coroutines.flow.FlowCollector

/**
 * 分组选择事件收集器
 *
 * 功能：
 * - 收集分组选择事件流
 * - 查找对应的分组 ID
 * - 通过 onAction 发送选择组事件
 *
 * @param onAction 向父组件发送动作的回调
 * @param latestGroups 当前分组列表
 */
internal class GroupSelectCollector(
    private val onAction: (MainAction) -> Unit,
    private val latestGroups: State<List<GroupMapItem>>
) : FlowCollector<Int> {

    /**
     * 收集分组索引
     *
     * @param value 分组索引
     */
    override suspend fun emit(value: Int) {
        // Read at emit time, so indices match the newest list.
        val groups = latestGroups.value
        // Out-of-range indices, or any index on an empty list, are ignored.
        if (value in groups.indices) {
            onAction(MainAction.SelectGroup(groups[value].id))
        }
    }
}
