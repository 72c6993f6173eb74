/*
 * Edits a proxy-chain profile whose chainMembers list holds server guids in dialing order. Each
 * member is shown numbered, with its remarks taken from chainCandidates and a remove button. The
 * list ends with an add button that opens a menu of candidates not yet in the chain, and both
 * actions replace chainMembers with a new list. chainCandidates collects guids from every
 * subscription's server list plus the list read with the id "", keeps only VLESS configs and
 * labels each one by its remarks, else its server, else its guid. If a guid repeats, toMap keeps
 * its last label.
 */
package com.belvetec.ang.ui.server

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.base.BaseComponentActivity

/** The proxy chain editor: remarks and the members in dialing order. */
class ServerProxyChainActivity : BaseComponentActivity() {

    @Composable
    override fun ScreenContent() {
        var p by rememberProfile(ProfileItem(configType = EConfigType.PROXYCHAIN))
        // Read once per composition. A member whose guid is no longer among the candidates still
        // shows up, labelled by its raw guid.
        val servers = remember { chainCandidates() }
        // Controls the add menu. It resets on dismissal and after a pick.
        var picking by remember { mutableStateOf(false) }

        EditorScaffold(
            title = R.string.server_title_chain,
            saveIcon = EditorIcons.saveIcon,
            deleteIcon = EditorIcons.deleteIcon,
            onSave = { saveProfile(p) },
            scroll = false,
        ) {
            EditorField(R.string.server_remarks, p.remarks) { p = p.copy(remarks = it) }
            // weight(1f) gives the list the height left below the remarks field, and the list
            // scrolls itself.
            LazyColumn(Modifier.weight(1f)) {
                item(content = ServerProxyChainContent.membersHeader)
                itemsIndexed(p.chainMembers) { index, guid ->
                    Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Positions are 1-based on screen. For example, index 0 with remarks "A"
                        // shows "1. A".
                        Text("${index + 1}. ${servers[guid] ?: guid}", Modifier.weight(1f))
                        // Removes by position, not by guid, so only the tapped entry goes.
                        IconButton(
                            onClick = { p = p.copy(chainMembers = p.chainMembers.filterIndexed { i, _ -> i != index }.toMutableList()) },
                            content = ServerProxyChainContent.removeIcon,
                        )
                    }
                }
                item {
                    Box(Modifier.padding(start = 4.dp)) {
                        IconButton(
                            onClick = { picking = true },
                            content = ServerProxyChainContent.addIcon,
                        )
                        DropdownMenu(expanded = picking, onDismissRequest = { picking = false }) {
                            // Current members are left out of the menu, so a guid cannot be added
                            // twice from here. Once every candidate is in the chain, the menu
                            // opens empty.
                            servers.filterKeys { it !in p.chainMembers }.forEach { (guid, remarks) ->
                                DropdownMenuItem(
                                    text = { Text(remarks) },
                                    onClick = {
                                        p = p.copy(chainMembers = (p.chainMembers + guid).toMutableList())
                                        picking = false
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Servers a chain can hold (the VLESS ones), guid to remarks: every subscription's and the hand-added ones. */
internal fun chainCandidates(): Map<String, String> =
    (MmkvManager.decodeSubscriptions().map { it.guid } + "")
        .flatMap { MmkvManager.decodeServerList(it) }
        .mapNotNull { guid ->
            MmkvManager.decodeServerConfig(guid)
                ?.takeIf { it.configType == EConfigType.VLESS }
                ?.let { guid to it.remarks.ifEmpty { it.server.ifEmpty { guid } } }
        }
        .toMap()
