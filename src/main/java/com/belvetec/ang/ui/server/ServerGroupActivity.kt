/*
 * Edits a policy-group profile: its remarks, the subscription whose servers it draws on, a filter
 * text and a balancing strategy. Each change is written back into p as a copy. Subscription
 * choices are read once from MmkvManager as guid-to-remarks pairs and follow an entry labelled
 * server_group_all. Saving passes p to saveProfile as it stands.
 */
package com.belvetec.ang.ui.server

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.base.BaseComponentActivity

/** The policy group editor: a balancer over a subscription's servers (all when none is chosen). */
class ServerGroupActivity : BaseComponentActivity() {

    @Composable
    override fun ScreenContent() {
        var p by rememberProfile(ProfileItem(configType = EConfigType.POLICYGROUP))
        // Remembered without keys, so the list is read once for as long as this composition lives.
        val subscriptions = remember {
            MmkvManager.decodeSubscriptions().map { it.guid to it.subscription.remarks }
        }

        EditorScaffold(
            title = R.string.server_title_group,
            saveIcon = EditorIcons.saveIcon,
            deleteIcon = EditorIcons.deleteIcon,
            onSave = { saveProfile(p) },
        ) {
            EditorField(R.string.server_remarks, p.remarks) { p = p.copy(remarks = it) }
            // The chosen guid is stored in policyGroupSubscriptionId and is also used to mark the
            // current selection.
            EditorChoice(
                R.string.server_group_subscription,
                listOf("" to stringResource(R.string.server_group_all)) + subscriptions,
                p.policyGroupSubscriptionId,
            ) { p = p.copy(policyGroupSubscriptionId = it) }
            EditorField(R.string.server_group_filter, p.policyGroupFilter) { p = p.copy(policyGroupFilter = it) }
            // The stored policyGroupType picks the selected strategy, and the displayed label
            // comes from the paired string resource.
            EditorChoice(
                R.string.server_group_strategy,
                STRATEGIES.map { (value, title) -> value to stringResource(title) },
                p.policyGroupType,
            ) { p = p.copy(policyGroupType = it) }
        }
    }

    companion object {
        /**
         * The first of each pair is the value written to policyGroupType. The second is the label
         * resource shown for it.
         */
        private val STRATEGIES = listOf(
            "leastPing" to R.string.server_strategy_least_ping,
            "leastLoad" to R.string.server_strategy_least_load,
            "random" to R.string.server_strategy_random,
            "roundRobin" to R.string.server_strategy_round_robin,
        )
    }
}
