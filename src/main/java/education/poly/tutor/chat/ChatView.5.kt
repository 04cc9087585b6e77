@file:OptIn(ExperimentalMaterial3Api::class)

package education.poly.tutor.chat

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup

import education.poly.tutor.Haptics
import education.poly.tutor.I18n.t
import education.poly.tutor.R
import education.poly.tutor.Theme
import education.poly.tutor.pressButton
import education.poly.tutor.press_button
import kotlin.math.roundToInt

@Composable
fun ChatShell(
    model: ChatShellModel,
) {
    Column(Modifier.fillMaxSize().background(Theme.colors.bg)) {
        // Top bar
        @Suppress("DEPRECATION")
        TopAppBar(
            title = {
                Column {
                    Text(
                        text = model.title,
                        style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                        color = Theme.colors.text,
                    )
                    // The subtitle reads "subject · dialect", for example "Maths · en-GB".
                    Text(
                        text = "${model.chiefSubject} · ${model.chiefDialect}",
                        style = TextStyle(fontSize = 11.sp),
                        color = Theme.colors.textTertiary,
                    )
                }
            },
            navigationIcon = {
                IconButton(onClick = model::openNavigation, modifier = Modifier.pressButton().size(44.dp)) {
                    Icon(Icons.Default.Menu, contentDescription = t("a11y_open_navigation"), tint = Theme.colors.text)
                }
            },
            actions = {
                Row(
                    modifier = Modifier.fillMaxHeight(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Theme.Spacing.XS),
                ) {
                    HeaderActionButton(
                        icon = Icons.Default.Add,
                        contentDescription = t("a11y_new_chat"),
                        onClick = model::startNewChat,
                    )
                    HeaderActionButton(
                        icon = Icons.Default.Receipt,
                        contentDescription = t("a11y_llm_inspector"),
                        onClick = model::openInspector,
                    )
                    HeaderActionButton(
                        icon = Icons.Default.Description,
                        contentDescription = t("a11y_learning_summary"),
                        onClick = model::inspectUnderstanding,
                    )
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Theme.colors.surface0,
                titleContentColor = Theme.colors.text,
            ),
        )
        // Message list
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            LazyColumn(
                state = model.listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The centred placeholder shows only for a truly idle, empty chat: no lines,
                // nothing sending and no streamed text. Once any of those holds, the item branch
                // below renders instead, even if lines is still empty.
                if (model.lines.isEmpty() && !model.sending && model.liveTranscript.isBlank()) {
                    item(key = "teacher_thinking_placeholder") {
                        TeacherThinkingIndicator(
                            status = t("teacher_placeholder"),
                            modifier = Modifier.padding(vertical = 28.dp),
                            centered = true,
                        )
                    }
                } else {
                    // Lazy list keys must be unique, and a duplicate line id throws at runtime.
                    // Ids also share the key space with the fixed string keys used for the
                    // indicator and error items.
                    items(model.lines, key = { it.id }) { line ->
                        LineRow(
                            line = line,
                            avatarName = model.chiefAvatar,
                            onReplay = { model.replay(line) },
                        )
                    }
                    // The thinking and streaming indicators are mutually exclusive. Non-blank
                    // streamed text takes over from the thinking indicator even after sending has
                    // ended, so the transcript stays visible until it is cleared.
                    if (model.sending && model.liveTranscript.isBlank()) {
                        item(key = "teacher_thinking") {
                            TeacherThinkingIndicator(
                                status = teacherThinkingStatusText(
                                    activeVerificationStage = model.activeVerificationStage,
                                    completedVerificationStages = model.completedVerificationStages,
                                ),
                                modifier = Modifier.padding(vertical = 16.dp),
                                centered = false,
                            )
                        }
                    } else if (model.liveTranscript.isNotBlank()) {
                        item(key = "teacher_streaming") {
                            TeacherThinkingIndicator(
                                status = t("teacher_thinking_writing"),
                                transcript = model.liveTranscript,
                                modifier = Modifier.padding(vertical = 8.dp),
                                centered = false,
                            )
                        }
                    }
                    // Errors come after the indicators, so they stay at the end of the list below
                    // any streaming text.
                    val replyRehearError = model.replyRehearPreviewError
                    if (replyRehearError != null) {
                        item(key = "reply_rehear_preview_error") {
                            ChatErrorLine(
                                text = replyRehearError,
                                tone = ChatErrorLineTone.Teacher,
                            )
                        }
                    }
                    val sendBlockedError = model.lastError
                    if (sendBlockedError != null) {
                        item(key = "send_blocked_error") {
                            ChatErrorLine(
                                text = sendBlockedError,
                                tone = ChatErrorLineTone.Teacher,
                                modifier = Modifier.padding(top = 8.dp),
                            )
                            // The skip panels live inside the error item, so they appear only
                            // while lastError is non-null and scroll together with it.
                            model.lastBlockedAlphas.forEach { blockedAlpha ->
                                ScopedSkipPanel(
                                    alpha = blockedAlpha,
                                    onSkip = { model.skipBlockingAlpha(blockedAlpha.aid) },
                                )
                            }
                        }
                    }
                }
            }
            // The learner preview floats over the bottom-left of the list; tapping it opens the
            // inspector.
            model.floatingLearnerPreview?.let { preview ->
                LearnerFloatingPreview(
                    filledRatio = preview.filledRatio,
                    onClick = model::openInspector,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 8.dp, bottom = 8.dp),
                )
            }
            // The jump button floats over the list at bottom centre and does not take space from
            // it.
            if (model.showJumpToLatest) {
                Box(Modifier.fillMaxSize().padding(bottom = 8.dp), contentAlignment = Alignment.BottomCenter) {
                    Button(
                        onClick = model::scrollToLatest,
                        modifier = Modifier.pressButton(),
                        shape = RoundedCornerShape(999.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Theme.colors.surface1),
                    ) {
                        Text(t("jump_to_latest"), color = Theme.colors.text, fontSize = 12.sp)
                    }
                }
            }
        }

        // The message Box above takes weight 1f, so the composer keeps its own height at the
        // bottom.
        Composer(model)
    }

    // Overlays are drawn after the main column, so each covers the chat. Several can be non-null
    // at once, and each renders independently.
    model.previewOverlay?.let { overlay ->
        ReplyRehearPreviewPanel(
            overlay = overlay,
            onDismiss = model::closePreview,
            onPlayThis = model::onPlayThis,
            onSaveAndCopyPath = model::onSaveAndCopyPath,
            onCopyMp3 = model::onCopyMp3,
            onShareMp3 = model::onShareMp3,
            onQuestionsDismiss = model::onQuestionsDismiss,
            onQuestionsShareResponses = model::onQuestionsShareResponses,
        )
    }

    model.rehersingOverlay?.let { overlay ->
        RehersingModal(
            overlay = overlay,
            interludeKind = model.rehersingInterludeKind,
            onCancel = model::onRehearCancel,
            onDismiss = model::onRehearDismiss,
            onPlayMp3 = model::onPlayMp3,
            onSharePath = model::onShareRehearPath,
            onShareMp3 = model::onShareMp3,
            onStartOver = model::onRehearStartOver,
        )
    }

    model.dictionaryResult?.let { result ->
        DictionaryPopup(
            result = result,
            onRehear = model::rehearDictionaryTerms,
            onDismiss = model::closeDictionaryResult,
        )
    }

    // Reading now starts recording as well as the reading.
    model.readingReadyPrompt?.let { prompt ->
        ReadingReadyPrompt(
            autoStartSeconds = model.readingAutoStartSeconds,
            onCancel = model::cancelReadingReadyPrompt,
            onReadNow = { model.startCurrentReading(startRecording = true) },
        )
    }

    model.teacherErrorOverlay?.let { overlay ->
        TeacherErrorDialog(
            overlay = overlay,
            onDismiss = model::onTeacherErrorDismiss,
            onPickAnother = model::onTeacherErrorPickAnother,
            onSeeQuota = model::onTeacherErrorSeeQuota,
            onWatchCheckout = model::onTeacherErrorWatchCheckout,
            onUpgradeAgent = model::onTeacherErrorUpgradeAgent,
        )
    }

    model.playbackOverrideOverlay?.let { overlay ->
        PlaybackOverrideDialog(
            overlay = overlay,
            onDismiss = model::onPlaybackOverrideDismiss,
            onRetry = model::onPlaybackOverrideRetry,
        )
    }

    if (model.showFavoriteDialog) {
        FavoriteTitleDialog(model, dimensionViz = model.dimensionViz)
    }

    if (model.showEmptyMaterialsDialog) {
        val goals = model.emptyMaterialsGoals
        val emptyFavorites = emptyFavoritesTerminalEmailBody(goals)
        // The email option needs both a debuggable build and a non-null email body. The body text
        // below tests the same pair, so the dialog never offers the email step without its button.
        val showComposeEmailAffordance = goals.isDebuggable && emptyFavorites != null
        val uriHandler = LocalUriHandler.current
        val modalContext = LocalContext.current
        AlertDialog(
            onDismissRequest = model::dismissEmptyMaterialsDialog,
            title = { Text(t("empty_materials_title")) },
            text = {
                Text(
                    text = if (goals.isDebuggable && emptyFavorites != null) {
                        t("empty_materials_body_adb")
                    } else {
                        t("empty_materials_body")
                    }
                )
            },
            confirmButton = {
                Button(
                    onClick = model::dismissEmptyMaterialsDialog,
                    modifier = Modifier.pressButton(),
                ) { Text(t("ok")) }
            },
            dismissButton = if (showComposeEmailAffordance) {
                {
                    TextButton(
                        onClick = {
                            val emptyFavorites = emptyFavorites ?: return@TextButton
                            if (openTerminalAppEmail(
                                    context = modalContext,
                                    subject = emptyFavorites.subject,
                                    body = emptyFavorites.body,
                                    uriHandler = uriHandler,
                                )
                            ) {
                                model.dismissEmptyMaterialsDialog()
                            } else {
                                model.reportToast(t("no_email_app"))
                            }
                        },
                        modifier = Modifier.pressButton(),
                    ) { Text(t("a11y_compose_bug_email")) }
                }
            } else {
                null
            },
        )
    }

    model.anchoredSelectionMenu?.let { menu ->
        AnchoredSelectionMenu(
            model = model,
            selectionMenu = menu,
            onDismiss = model::dismissAnchoredSelectionMenu,
        )
    }

    model.termLearningState?.let { state ->
        TermLearningSheet(
            model = model,
            state = state,
        )
    }

    model.inspectorDialog?.let { inspectorDialog ->
        InspectorDialog(
            dialog = inspectorDialog,
            preferredTab = model.inspectorTab,
            onDismiss = model::dismissInspector,
        )
    }

    // Copied to a local val so the null check smart-casts for the popup below.
    val savedToastState = model.savedToastState
    if (savedToastState != null) {
        // The toast uses its own popup window at the top centre, so it can appear above the other
        // overlays.
        Popup(alignment = Alignment.TopCenter) {
            SaveToast(
                toastState = savedToastState,
                fontScale = model.systemFontScale,
                onShare = model::shareSavedToast,
                modifier = Modifier.padding(top = 18.dp),
            )
        }
    }

    // This dialog cannot be dismissed by the user: onDismissRequest does nothing and the only
    // button is disabled. It goes away only when termRehearBusy turns false.
    if (model.termRehearBusy) {
        AlertDialog(
            onDismissRequest = {},
            title = { Text(t("term_rehear_in_progress")) },
            text = { Text(t("term_rehear_tts_wait")) },
            confirmButton = {
                Button(onClick = { }, modifier = Modifier.pressButton(), enabled = false) {
                    Text(t("ok"))
                }
            },
        )
    }
}

// Card asking whether to delete the current chat; confirming deletes it and calls onDeleted.
@Composable
private fun DeleteChatConfirmCard(
    model: ChatShellModel,
    context: Context,
    onDeleted: () -> Unit,
    showDeleteConfirm: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Theme.colors.surface)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        BasicText(
            text = t("delete_chat_confirm"),
            style = TextStyle(color = Theme.colors.color, fontSize = 15.sp),
        )
        Row(
            modifier = Modifier.align(Alignment.End),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                modifier = Modifier
                    .press_button(onClick = remember { { showDeleteConfirm.value = false } })
                    .padding(8.dp),
            ) {
                BasicText(
                    text = t("cancel"),
                    style = TextStyle(color = Theme.colors.color_secondary, fontSize = 15.sp),
                )
            }
            Box(
                modifier = Modifier
                    .press_button(
                        onClick = remember(model, context, onDeleted) {
                            {
                                // The card hides first, so it is gone even if deletion does more
                                // work. Deletion runs only when chat_id is non-null, but onDeleted
                                // is called in both cases.
                                showDeleteConfirm.value = false
                                val chatId = model.chat_id
                                if (chatId != null) {
                                    ChatDeletion.delete(context, chatId, model)
                                }
                                onDeleted()
                            }
                        },
                    )
                    .padding(8.dp),
            ) {
                BasicText(
                    text = t("delete"),
                    style = TextStyle(color = Color.Red, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                )
            }
        }
    }
}

// Closes the line menu and rehears the given text of that line.
private fun rehearLine(
    model: ChatShellModel,
    line: ChatShellModel.Line,
    text: String,
    selectedLine: MutableState<ChatShellModel.Line?>,
) {
    // The selected line is cleared first, closing its menu before the haptic tap and the rehear
    // request.
    selectedLine.value = null
    Haptics.tap()
    // Rehear is keyed by the line id; the text may be only part of that line.
    model.rehear(line.id, text)
}

@Composable
private fun TeacherErrorDialog(
    overlay: ChatShellModel.TeacherErrorOverlay,
    onDismiss: () -> Unit,
    onPickAnother: () -> Unit,
    onSeeQuota: () -> Unit,
    onWatchCheckout: () -> Unit,
    onUpgradeAgent: () -> Unit,
) {
    val variant = overlay.variant
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = t(TeacherErrorContent.titleKey(variant)),
                style = TextStyle(fontSize = Theme.Font.CARD_TITLE_SIZE, fontWeight = FontWeight.SemiBold),
                color = Theme.colors.text,
            )
        },
        text = {
            Column {
                Text(
                    text = t(TeacherErrorContent.bodyKey(variant)),
                    style = TextStyle(fontSize = 14.sp),
                    color = Theme.colors.textSecondary,
                )
                // The quota link appears only for variants whose duration set contains
                // SHOW_WEEK_ACTION.
                if (TeacherErrorContent.Duration.SHOW_WEEK_ACTION in variant.duration) {
                    TextButton(
                        onClick = onSeeQuota,
                        modifier = Modifier
                            .padding(top = Theme.Spacing.XS)
                            .pressButton(),
                    ) {
                        Text(
                            text = "See quota",
                            style = TextStyle(fontSize = 12.sp),
                            color = Theme.colors.semantic.info,
                        )
                    }
                }
            }
        },
        confirmButton = {
            when (variant.primaryActionIntent) {
                TeacherErrorContent.ActionIntent.PICK_DIFFERENT_CHIEF -> TeacherErrorPrimaryAction(
                    label = t("teacher_error_action_pick_another"),
                    onClick = onPickAnother,
                )
                TeacherErrorContent.ActionIntent.WATCH_CHECKOUT -> TeacherErrorPrimaryAction(
                    label = t("teacher_error_action_watch_checkout"),
                    onClick = onWatchCheckout,
                    leadingIcon = Icons.Default.Refresh,
                )
                TeacherErrorContent.ActionIntent.UPGRADE_AGENT -> TeacherErrorPrimaryAction(
                    label = t("teacher_error_action_upgrade_agent"),
                    onClick = onUpgradeAgent,
                    leadingIcon = Icons.Default.Security,
                )
                null -> TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.pressButton(),
                ) {
                    Text(t("ok"))
                }
            }
        },
        dismissButton = if (variant.primaryActionIntent == null) {
            null
        } else {
            {
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.pressButton(),
                ) {
                    Text(t("cancel"), color = Theme.colors.textSecondary)
                }
            }
        },
    )
}

@Composable
private fun TeacherErrorPrimaryAction(
    label: String,
    onClick: () -> Unit,
    leadingIcon: androidx.compose.ui.graphics.vector.ImageVector? = null,
) {
    Button(
        onClick = onClick,
        modifier = Modifier.pressButton(),
        colors = ButtonDefaults.buttonColors(
            containerColor = Theme.colors.tint,
            contentColor = Theme.colors.onAccent,
        ),
    ) {
        // The icon is optional, and a button without one shows its label alone.
        if (leadingIcon != null) {
            Icon(
                imageVector = leadingIcon,
                contentDescription = null,
                modifier = Modifier
                    .padding(end = Theme.Spacing.XXS)
                    .then(Modifier.pressButton().size(16.dp)),
            )
        }
        Text(label)
    }
}

@Composable
private fun AnchoredSelectionMenu(
    model: ChatShellModel,
    selectionMenu: ChatShellModel.AnchoredSelectionMenu,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val anchor = selectionMenu.anchor
    // An unspecified anchor has no screen position for the popup, so a centred dialog is shown
    // instead. With a position, the float offset is rounded to whole pixels, e.g. (12.6, 40.4)
    // becomes (13, 40).
    if (anchor != Offset.Unspecified) {
        Popup(alignment = Alignment.TopStart, offset = IntOffset(anchor.x.roundToInt(), anchor.y.roundToInt())) {
            SelectionActionBar(
                vm = model,
                modifier = Modifier.fillMaxWidth(),
                fontScale = model.systemFontScale,
                onShowRawForReplyRehear = { question, answer, title, spec ->
                    selectionMenu.lastPresentedSpec = spec
                    model.askRawAnswer(question, answer, title)
                },
                onRawAuditPost = { message -> model.reportToast(message) },
                onReplyRehearPresented = { spec ->
                    selectionMenu.lastPresentedSpec = spec
                    val messageId = selectionMenu.anchorMessageId
                    if (messageId != null) {
                        model.notifySelectionCollapsedAfterPresent(messageId)
                    }
                },
            )
        }
    } else {
        AlertDialog(
            onDismissRequest = onDismiss,
            title = {
                Text(
                    text = when {
                        selectionMenu.terminalChatRehearTrigger -> t("sel_chat_rehear")
                        selectionMenu.terminalDefineOnlyTrigger -> t("sel_define")
                        else -> t("sel_explain_title")
                    },
                    style = TextStyle(fontSize = Theme.Font.CARD_TITLE_SIZE, fontWeight = FontWeight.SemiBold),
                    color = Theme.colors.text,
                )
            },
            text = {
                val shareText = selectionMenu.shareBodyText?.takeIf { it.isNotBlank() }
                if (shareText == null) {
                    Text(
                        text = t("sel_no_answer"),
                        style = TextStyle(fontSize = 14.sp),
                        color = Theme.colors.text,
                    )
                } else {
                    Column {
                        Text(
                            text = shareText,
                            style = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
                            color = Theme.colors.text,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 360.dp)
                                .verticalScroll(rememberScrollState()),
                        )
                        TextButton(
                            onClick = {
                                ShareSheet.share(
                                    context,
                                    shareText,
                                    context.getString(R.string.share_term_learning_title),
                                )
                            },
                            modifier = Modifier.pressButton(),
                        ) { Text(t("share")) }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = onDismiss, modifier = Modifier.pressButton()) {
                    Text(t("cancel"))
                }
            },
        )
    }
}

@Composable
private fun TermLearningSheet(
    model: ChatShellModel,
    state: ChatShellModel.TermLearningUi,
) {
    ModalBottomSheet(
        onDismissRequest = model::closeTermLearningSheet,
        sheetState = rememberModalBottomSheetState(
            skipPartiallyExpanded = true,
            confirmValueChange = { target -> target != SheetValue.Hidden },
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxHeight(0.82f)
                .testTag(ChatScreenTestTags.TermLearningSheet),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = listOf(state.ttsSource, t("term_learning_title")).joinToString(" — "),
                    style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                    color = Theme.colors.text,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                TextButton(
                    onClick = model::closeTermLearningSheet,
                    modifier = Modifier
                        .testTag(ChatScreenTestTags.TermLearningClose)
                        .pressButton(),
                ) { Text(t("close")) }
            }

            HorizontalDivider(color = Theme.colors.hairline)

            // weight(1f) lets the content take the space left under the header row and divider.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(16.dp),
            ) {
                // Branch order sets the priority: a full response wins over an annotation, then a
                // plain message, then an error. Only when all four are null does the loading
                // indicator show.
                when {
                    state.response != null -> SelectionDefinitionWebView(
                        response = state.response.aiResponse,
                        fontScale = model.systemFontScale,
                        selectionToken = ChatScreenTestTags.TermLearningSheet,
                        modifier = Modifier
                            .fillMaxSize()
                            .testTag(ChatScreenTestTags.TermLearningContent),
                        onTermTap = { click ->
                            model.defineAnchoredSelectionTerm(
                                term = click.term,
                                rect = click.rect,
                                chunkInternalTeacherEvidenceIds = click.chunkInternalTeacherEvidenceIds,
                            )
                        },
                    )
                    state.annotationMessage != null -> {
                        // A non-blank definition is shown whatever the status. With no definition,
                        // only PENDING shows the loading hint; DONE, FAILED or any other status
                        // falls through to the empty state.
                        if (!state.annotationMessage.definition.isNullOrBlank()) {
                            Column(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .testTag(ChatScreenTestTags.TermLearningContent)
                                    .verticalScroll(rememberScrollState()),
                            ) {
                                Text(
                                    text = t("term_in_book"),
                                    style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                                    color = Theme.colors.text,
                                )
                                Text(
                                    text = state.annotationMessage.definition,
                                    style = TextStyle(fontSize = 15.sp, lineHeight = 23.sp),
                                    color = Theme.colors.text,
                                    modifier = Modifier.padding(top = 8.dp),
                                )
                            }
                        } else if (state.annotationMessage.status == HoldTermDefineStatus.PENDING) {
                            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                TeacherThinkingIndicator(status = t("term_define_loading"))
                                Text(
                                    text = t("term_define_pending_hint"),
                                    style = TextStyle(fontSize = 13.sp, lineHeight = 18.sp),
                                    color = Theme.colors.textSecondary,
                                )
                            }
                        } else {
                            EmptyTermLearningState()
                        }
                    }
                    state.message != null -> Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .testTag(ChatScreenTestTags.TermLearningContent)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        val cachedRehearResponse = state.message.cachedReplyRehearResponse
                        // The cached reply-rehear section needs both a cached response and DONE
                        // status, so a stale cache is hidden while the definition is pending or
                        // has failed.
                        if (cachedRehearResponse != null && state.message.status == HoldTermDefineStatus.DONE) {
                            CachedReplyRehearSection(
                                model = model,
                                terminalMessageId = state.message.id,
                                cachedResponse = cachedRehearResponse,
                                previewError = state.previewError,
                            )
                            HorizontalDivider(color = Theme.colors.hairline)
                        }
                        Text(
                            text = t("term_learning_ai"),
                            style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                            color = Theme.colors.textTertiary,
                        )
                        if (!state.message.definition.isNullOrBlank()) {
                            MarkdownText(state.message.definition)
                        } else if (
                            state.message.status == HoldTermDefineStatus.PENDING ||
                            state.message.status == HoldTermDefineStatus.FAILED
                        ) {
                            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                TeacherThinkingIndicator(status = t("term_define_loading"))
                                Text(
                                    text = t("term_define_pending_hint"),
                                    style = TextStyle(fontSize = 13.sp, lineHeight = 18.sp),
                                    color = Theme.colors.textSecondary,
                                )
                                if (state.message.status == HoldTermDefineStatus.FAILED) {
                                    Button(onClick = {
                                        model.enqueuePendingTermDefinition(state.message.term)
                                    }) {
                                        Text(t("term_define_retry"))
                                    }
                                }
                            }
                        } else {
                            EmptyTermLearningState()
                        }

                        HorizontalDivider(color = Theme.colors.hairline)

                        Text(
                            text = t("term_learning_book"),
                            style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                            color = Theme.colors.textTertiary,
                        )
                        val linkedQuote = state.message.linkedQuote
                        // A null or blank quote shows the no-quote text rather than an empty
                        // fragment.
                        if (linkedQuote.isNullOrBlank()) {
                            Text(
                                text = t("term_learning_no_quote"),
                                style = TextStyle(fontSize = 14.sp, color = Theme.colors.textSecondary),
                            )
                        } else {
                            ReplyRehearQuoteFragment(
                                quote = linkedQuote,
                                onPlay = { _, _ -> },
                                onVisible = {},
                                fontScale = model.systemFontScale,
                            )
                        }
                        state.previewError?.let { err ->
                            Text(
                                text = err,
                                color = Theme.colors.semantic.warningMuted,
                                style = TextStyle(fontSize = 12.sp),
                            )
                        }
                    }
                    state.error != null -> Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .testTag(ChatScreenTestTags.TermLearningContent),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(text = state.error, color = Theme.colors.textSecondary)
                    }
                    else -> Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .testTag(ChatScreenTestTags.TermLearningContent),
                        contentAlignment = Alignment.Center,
                    ) {
                        TeacherThinkingIndicator(status = t("term_define_loading"))
                    }
                }
            }
        }
    }
}

@Composable
private fun EmptyTermLearningState() {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = t("term_empty_state"),
            style = TextStyle(fontSize = 14.sp, color = Theme.colors.textSecondary),
        )
        Text(
            text = t("term_empty_state_quote"),
            color = Theme.colors.textTertiary,
            style = TextStyle(fontSize = 12.sp, fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace),
        )
    }
}

@Composable
private fun CachedReplyRehearSection(
    model: ChatShellModel,
    terminalMessageId: Long?,
    cachedResponse: sferik.rehear.ReplyRehearResponse,
    previewError: String?,
) {
    Text(
        text = t("term_learning_source"),
        style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
        color = Theme.colors.textTertiary,
    )
    SelectionDefinitionWebView(
        response = cachedResponse.aiResponse,
        fontScale = model.systemFontScale,
        onTermTap = { click ->
            model.defineAnchoredSelectionTerm(
                term = click.term,
                rect = click.rect,
                chunkInternalTeacherEvidenceIds = click.chunkInternalTeacherEvidenceIds,
                invokingAnchorMessageId = terminalMessageId,
            )
        },
    )
    // The notice shows only when it is non-blank. It is formatted first, and its leading and
    // trailing newlines are then kept for display.
    cachedResponse.bookUnavailableNotice
        ?.takeIf { it.isNotBlank() }
        ?.let { notice ->
            Text(
                text = preserveEdgeNewlinesForDisplay(formatMessageOnly(notice)),
                style = TextStyle(fontSize = 13.sp, lineHeight = 20.sp),
                color = Theme.colors.textSecondary,
            )
        }
    previewError?.let { err ->
        Text(
            text = err,
            color = Theme.colors.semantic.warningMuted,
            style = TextStyle(fontSize = 12.sp),
        )
    }
}

private fun teacherThinkingStatusText(
    activeVerificationStage: String?,
    completedVerificationStages: List<String>,
): String {
    // Only the "revising" stage gets staged wording; any other stage, including null, shows the
    // generic thinking text. Within revising, the count of completed stages picks the label: 0 or
    // 1 completed both read "stage 1 of 3", 2 reads "stage 2 of 3", and 3 or more all read "stage
    // 3 of 3".
    if (activeVerificationStage != "revising") {
        return t("teacher_thinking")
    }
    return when (completedVerificationStages.size) {
        0 -> t("teacher_thinking_revising_stage_1_of_3")
        1 -> t("teacher_thinking_revising_stage_1_of_3")
        2 -> t("teacher_thinking_revising_stage_2_of_3")
        else -> t("teacher_thinking_revising_stage_3_of_3")
    }
}
