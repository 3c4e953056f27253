/*
 * Provides a scrolling form for filing an issue report through JiraClient: a reporter email field,
 * spinners for type, area, reproducibility and locale, summary and description text, and an
 * attached image. onFinishInflate fills the spinners, picks defaults and a starting email, then
 * starts a live user search that marks the typed address as matched or unmatched. buildIssue
 * checks the inputs and turns the current selections into an Issue. restoreFromIssue does the
 * reverse, so an earlier Issue can be edited again. Both depend on onFinishInflate having filled
 * localeOptions and set selectedLocale.
 */
package flipboard.gui

import android.content.Context
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.Patterns
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.Spinner
import com.jakewharton.rxbinding.widget.RxTextView
import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.JiraClient
import flipboard.service.JiraClient.Issue
import flipboard.service.JiraClient.User
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.ObservableHelper
import flipboard.toolbox.events.EmptySubscriber
import java.util.Locale
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.functions.Action1
import rx.functions.Func1

class ReportIssueView : ScrollView {

    /**
     * Each selection field mirrors its spinner and is updated by that spinner's listener.
     * restoreFromIssue sets them directly, so buildIssue reads them rather than the spinners.
     */
    private var selectedType = IssueType.Bug
    /**
     * NOTHING is the starting area, and buildIssue refuses it, so the user must choose an area
     * explicitly.
     */
    private var selectedArea = IssueArea.NOTHING
    private var selectedRepro = ReproducibilityLevel.DidNotTry
    /**
     * Assigned in onFinishInflate. Reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var selectedLocale: LocaleOption
    private var localeOptions = listOf<LocaleOption>()

    private val reporterLoading: FLBusyView by bindView(R.id.debug_username_loading)

    private val reporterImage: ImageView by bindView(R.id.debug_username_status)

    private val reporter: MaterialAutoCompleteTextView by bindView(R.id.debug_reporter)

    private val typeSpinner: Spinner by bindView(R.id.debug_type)

    private val areaLabel: View by bindView(R.id.debug_area_label)

    private val areaSpinner: Spinner by bindView(R.id.debug_area)

    private val reproSpinner: Spinner by bindView(R.id.debug_repro)

    private val localeSpinner: Spinner by bindView(R.id.debug_locale)

    private val summary: FLEditText by bindView(R.id.debug_summary)

    private val description: FLEditText by bindView(R.id.debug_description)

    private val attachment: ImageView by bindView(R.id.debug_attachment)

    /**
     * value is sent as the issue type id and mapped back by fromValue.
     */
    private enum class IssueType(val value: String) {
        Bug("1"),
        Improvement("4");

        companion object {
            /**
             * first throws NoSuchElementException when no constant has the id, so an Issue with an
             * unknown type id cannot be restored.
             */
            fun fromValue(value: String): IssueType {
                return IssueType.values().first { it.value == value }
            }
        }
    }

    private class LocaleOption(val displayName: String, val value: String) {

        /**
         * ArrayAdapter displays items through toString, so the spinner shows displayName while
         * value is what gets stored in the Issue.
         */
        override fun toString(): String = displayName
    }

    /**
     * value is sent as the reproducibility field id. fromValue fails in the same way as
     * IssueType.fromValue for an unknown id.
     */
    private enum class ReproducibilityLevel private constructor(val displayName: String, val value: String) {
        DidNotTry("I didn't try", "10920"),
        Always("Always", "10921"),
        Sometimes("Sometimes", "10922"),
        Rarely("Rarely", "10923");

        override fun toString(): String = displayName

        companion object {
            fun fromValue(value: String): ReproducibilityLevel {
                return values().first { it.value == value }
            }
        }
    }

    /**
     * buildIssue sends the constant's name as the project key, and restoreFromIssue maps that key
     * back with valueOf. Renaming a constant therefore changes the key and breaks restoring older
     * issues.
     */
    private enum class IssueArea(val displayName: String) {
        NOTHING(""),
        AND("Android (AND)"),
        ADS("Advertising"),
        LOC("UI String localisation (LOC)"),
        TOP("Wrong topic data (TOP)"),
        AML("Wrong article extraction (AML)"),
        PLAT("General Platform (PLAT)");

        override fun toString(): String = displayName
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onFinishInflate() {
        super.onFinishInflate()

        val typesAdapter = EnumAdapter(context, IssueType::class.java)
        typeSpinner.adapter = typesAdapter
        // The ordinal is passed as the spinner position, so reordering the constants changes which
        // entry each default selects.
        typeSpinner.setSelection(selectedType.ordinal)

        typeSpinner.onItemSelectedListener = object : ItemSelectedListener() {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                selectedType = typesAdapter.getItem(position)
            }
        }

        val areaAdapter = EnumAdapter(context, IssueArea::class.java)
        areaSpinner.adapter = areaAdapter
        areaSpinner.setSelection(selectedArea.ordinal)

        areaSpinner.onItemSelectedListener = object : ItemSelectedListener() {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                selectedArea = areaAdapter.getItem(position)
            }
        }

        val reproAdapter = EnumAdapter(context, ReproducibilityLevel::class.java)
        reproSpinner.adapter = reproAdapter
        reproSpinner.setSelection(selectedRepro.ordinal)

        reproSpinner.onItemSelectedListener = object : ItemSelectedListener() {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                selectedRepro = reproAdapter.getItem(position)
            }
        }

        val localeToMatch = ObservableHelper.primaryLocale(resources.configuration)
        // value is the Locale's toString form, for example "en_US". That form is what gets stored
        // in the Issue and compared in restoreFromIssue.
        localeOptions = Locale.getAvailableLocales().map { LocaleOption(it.displayName, it.toString()) }
        // Matches on display name. When no locale matches, indexOfFirst returns -1 and max turns
        // it into 0, so the first available locale becomes the default.
        val matchIndex = Math.max(localeOptions.indexOfFirst { it.displayName == localeToMatch.displayName }, 0)
        val localeAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, localeOptions)
        localeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // selectedLocale is set here, before any listener fires, so buildIssue has a value even if
        // the user never touches the locale spinner.
        selectedLocale = localeOptions[matchIndex]
        localeSpinner.adapter = localeAdapter
        localeSpinner.setSelection(matchIndex)

        localeSpinner.onItemSelectedListener = object : ItemSelectedListener() {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                selectedLocale = localeOptions[position]
            }
        }

        // The current user's bug-report emails take priority. The saved preference set is read
        // only when that list is null, not when it is empty.
        var emails: List<String>? = FlipboardManager.instance.getCurrentUser().getBugReportEmails()?.filterNonBlank()

        if (emails == null) {
            val stringEmails = FlipboardManager.instance.getPreferences().getStringSet("report_issue_previously_used_email_addresses", null)
            stringEmails?.let {
                emails = it.filterNonBlank()
            }
        }

        // Both sources may be absent. In that case the reporter field stays blank and buildIssue
        // will reject it.
        if (emails == null) emails = listOf()

        if (emails!!.isNotEmpty()) {
            reporter.setText(emails!![0])
        }

        // Called after the prefilled email is set. RxTextView.textChanges emits the current text
        // on subscription, so the prefilled address is looked up immediately.
        bindReporterSearch()

    }

    private fun bindReporterSearch() {
        val searchEvents = RxTextView.textChanges(reporter)
                .doOnNext(object : Action1<CharSequence> {
                    override fun call(o: CharSequence) {
                        showLoading(o)
                    }

                    private fun showLoading(text: CharSequence) {
                        reporterLoading.setVisibility(View.VISIBLE)
                        reporterImage.setVisibility(View.GONE)
                        reporter.setTextColor(ContextCompat.getColor(getContext(), R.color.black))
                    }
                })
                .debounce(500, TimeUnit.MILLISECONDS)
                .switchMap(UserSearchFunction)

        ObservableHelper.applySchedulers(searchEvents)
                .doOnNext(object : Action1<List<User>> {
                    override fun call(userSet: List<User>) {
                        showUserSuggestions(userSet)
                    }

                    private fun showUserSuggestions(userSet: List<User>) {
                        // Covers both no matching user and a failed search, because
                        // SearchErrorHandler turns errors into an empty list. Either way the text
                        // turns red and old suggestions are removed.
                        if (userSet.isEmpty()) {
                            reporterImage.setImageResource(R.drawable.actionsheet_votedown)
                            reporterImage.setVisibility(View.VISIBLE)
                            reporterLoading.setVisibility(View.GONE)
                            reporter.setTextColor(ContextCompat.getColor(getContext(), R.color.red))

                            val adapter = reporter.getAdapter() as ArrayAdapter<*>?
                            adapter?.clear()

                            reporter.dismissDropDown()
                        } else if (userSet.size == 1 && userSet[0].emailAddress == reporter.getText().toString()) {
                            reporterImage.setImageResource(R.drawable.vip_account)
                            reporterImage.setVisibility(View.VISIBLE)
                            reporterLoading.setVisibility(View.GONE)
                            reporter.dismissDropDown()
                        } else {
                            reporter.dismissDropDown()

                            // Any other result, such as several users or one whose email differs
                            // from the text, replaces the suggestions with the returned addresses
                            // and opens the dropdown.
                            val reporters = userSet.map{ u -> u.emailAddress }
                            val adapter = ArrayAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, ArrayList(reporters))
                            adapter.notifyDataSetChanged()

                            reporter.setAdapter(adapter)
                            reporter.showDropDown()
                        }
                    }
                })
                .subscribe(EmptySubscriber<List<User>>())

    }

    private object UserSearchFunction : Func1<CharSequence, Observable<List<User>>> {
        override fun call(reporterText: CharSequence): Observable<List<User>> {
            // onErrorReturn keeps the outer search stream alive after a failed lookup. Without it,
            // one error would end the subscription and stop all later searches.
            return JiraClient.getJira().findUser(reporterText.toString())
                    .onErrorReturn(SearchErrorHandler)
        }

        private object SearchErrorHandler : Func1<Throwable, List<User>> {
            override fun call(t: Throwable): List<User> {
                System.out.println("Got error searching Jira")
                return listOf()
            }
        }
    }

    /**
     * Returns null after the first failed check, which shakes the offending view and shows a
     * message. Checks run in order: empty email, malformed email, then unset area. Only when all
     * pass is an Issue built from the current fields.
     */
    fun buildIssue(): Issue? {
        var issue: Issue? = null

        val reporterEmail = reporter.text.toString()
        if (reporterEmail.isEmpty()) {
            AndroidUtil.createShakeAnimator(reporter).start()
            AlertHelper.showMessage(context as FlipboardActivity , resources.getString(R.string.report_issue_missing_email))
        } else if (!Patterns.EMAIL_ADDRESS.matcher(reporterEmail).matches()) {
            AndroidUtil.createShakeAnimator(reporter).start()
            AlertHelper.showMessage(context as FlipboardActivity, resources.getString(R.string.fl_account_reason_invalid_email))
        } else if (selectedArea == IssueArea.NOTHING) {
            AndroidUtil.createShakeAnimator(areaSpinner).start()
            AndroidUtil.createShakeAnimator(areaLabel).start()
            AlertHelper.showMessage(context as FlipboardActivity, resources.getString(R.string.report_issue_invalid_area))
        } else {
            issue = Issue.create()
            issue.fields
                    .setReporterEmail(reporterEmail)
                    .setSummary(summary.text.toString())
                    .setDescription(description.text.toString())
                    .setProject(Issue.Fields.Project.of(selectedArea.name))
                    .setIssuetype(Issue.Fields.FieldId.of(selectedType.value))
                    .setReproducibility(Issue.Fields.FieldId.of(selectedRepro.value))
                    .setLocale(selectedLocale.value)
        }

        return issue
    }

    /**
     * Must run after onFinishInflate, since it uses the bound views and localeOptions. hasAd
     * preselects Advertising, but a non-null issue then overrides the area with its own project.
     */
    fun restoreFromIssue(imageUri:Uri, hasAd: Boolean, issue: Issue?) {
        attachment.setImageURI(imageUri)
        if (hasAd) {
            areaSpinner.setSelection(IssueArea.ADS.ordinal)
        }

        // Modify report issue view with previous contents.
        if (issue != null) {
            reporter.setText(issue.fields.reporterEmail)
            summary.setText(issue.fields.summary)
            // Only the first issue.descriptionEnd characters of the stored description are shown.
            // Any text after that index is not put back into the field.
            description.setText(issue.fields.description.substring(0, issue.descriptionEnd))
            selectedArea = IssueArea.valueOf(issue.fields.project.key)
            areaSpinner.setSelection(selectedArea.ordinal)
            selectedType = IssueType.fromValue(issue.fields.issuetype.id)
            typeSpinner.setSelection(selectedType.ordinal)
            selectedRepro = ReproducibilityLevel.fromValue(issue.fields.reproducibility.id)
            reproSpinner.setSelection(selectedRepro.ordinal)
            val newLocale = issue.fields.locale
            // If the stored locale is not among the available locales, the loop finds nothing and
            // the locale chosen in onFinishInflate stays selected.
            for ((i, lo) in localeOptions.withIndex()) {
                if (lo.value == newLocale) {
                    selectedLocale = lo
                    localeSpinner.setSelection(i)
                    break
                }
            }
        }
    }
}

// Drops null and empty entries.
private fun Collection<String>.filterNonBlank(): List<String> {
    // filterNotNull is kept because a set read from preferences may hold null entries. The result
    // is a new list, and whitespace-only strings still pass.
    return this.filterNotNull()
            .filter { it.isNotEmpty() }
}
