/*
 * Keeps a history of submitted forms in private SharedPreferences, stored as a Gson JSON list of
 * SubmissionsModel, along with a retention limit in days. getSubmissionList filters out entries
 * older than the limit and writes the filtered list back, so every read also prunes.
 * saveSubmissionHistory builds a model from a Submission, stamps it with the current date and
 * appends it to the pruned list. The id lookups and the AllListModel view are all built on that
 * pruned list.
 */
package group.cottrell.android.forms.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.data.Submission;
import group.cottrell.android.forms.presentation.viewmodels.AllListModel;
import group.cottrell.android.forms.presentation.viewmodels.FormType;
import group.cottrell.android.forms.presentation.viewmodels.SubmissionsModel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SubmissionHistoryCache {

  /**
   * Static and shared by all instances. Each constructor reassigns it to the same preferences
   * file.
   */
  private static SharedPreferences preferences;
  /**
   * One editor is kept for the life of the instance and reused by every write. commit writes
   * synchronously.
   */
  private SharedPreferences.Editor editor;
  private static final String PREF_FILE_NAME = "submissions_preferences";

  private static final String KEY_SUBMISSION_LIST = "submissions_list";

  private static final String KEY_SUBMISSION_HISTORY_LIMIT = "submissions_limit";

  public SubmissionHistoryCache(Context context) {
    preferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    editor = preferences.edit();
  }

  public void clear() {
    // Uses a fresh editor with apply, which is asynchronous. It also removes the days limit, so
    // the limit falls back to 7.
    preferences.edit().clear().apply();
  }

  private void saveAllSubmissions(List<SubmissionsModel> submissions) {
    Type submissionModelListTpe = new TypeToken<List<SubmissionsModel>>() {}.getType();

    Gson gson = new Gson();

    String submissionList = gson.toJson(submissions, submissionModelListTpe);
    editor.putString(KEY_SUBMISSION_LIST, submissionList);
    editor.commit();
  }

  private void saveSubmissionListModel(SubmissionsModel submission) {
    Type submissionModelListTpe = new TypeToken<List<SubmissionsModel>>() {}.getType();

    // Loading through getSubmissionList prunes expired entries before the new one is appended.
    // Stamping the date now keeps the new entry inside the limit.
    List<SubmissionsModel> submissionsModels = getSubmissionList();
    submission.setDateSubmitted(new Date());
    submissionsModels.add(submission);

    Gson gson = new Gson();

    String submissionList = gson.toJson(submissionsModels, submissionModelListTpe);
    editor.putString(KEY_SUBMISSION_LIST, submissionList);
    editor.commit();
  }

  public List<SubmissionsModel> getSubmissionList() {
    // Reads rewrite the stored list, so expired entries are deleted from preferences on every
    // call.
    List<SubmissionsModel> submissionValidtedList = checkSubmissionHistoryDate(getSubmissionListFromPrefs());
    saveAllSubmissions(submissionValidtedList);
    return submissionValidtedList;
  }

  public List<SubmissionsModel> getSubmissionListFromPrefs() {
    Type submissionModelListTpe = new TypeToken<List<SubmissionsModel>>() {}.getType();

    String submissionModels = preferences.getString(KEY_SUBMISSION_LIST, "");

    List<SubmissionsModel> models = new ArrayList<SubmissionsModel>();

    // A missing key yields the default empty string, which gives an empty list.
    if (TextUtils.isEmpty(submissionModels)) {
      return models;
    }

    try {
      Gson gson = new Gson();

      models = gson.fromJson(submissionModels, submissionModelListTpe);
    } catch (Exception e) {
      models = new ArrayList<>();
      FormsLog.logErrorLocally("SubmissionHistoryCache", "getSubmissionListFromPrefs", e);
    }

    return models;
  }

  public AllListModel getSubmissionAllModelById(String submissionIdToServer) {
    List<AllListModel> submissionsModels = getSubmissionAllList();
    for (AllListModel model : submissionsModels) {
      // Returns the first entry whose id matches, or null when none does.
      if (model.getIdToServer().equals(submissionIdToServer)) {
        return model;
      }

    }
    return null;
  }

  public SubmissionsModel getSubmissionModelById(String submissionIdToServer) {
    List<SubmissionsModel> submissionsModels = getSubmissionList();
    for (SubmissionsModel model : submissionsModels) {
      if (model.getIdToServer().equals(submissionIdToServer)) {
        return model;
      }

    }
    return null;
  }

  public List<AllListModel> getSubmissionAllList() {
    List<SubmissionsModel> submissionsModels = getSubmissionList();
    List<AllListModel> allListModels = new ArrayList<>();
    for (SubmissionsModel submissionsModel : submissionsModels) {
      AllListModel allListModel = new AllListModel();
      allListModel.setDescription(submissionsModel.getDescription());
      allListModel.setUploadState(submissionsModel.getUploadState());
      allListModel.setIdentifier(submissionsModel.getIdentifier());
      allListModel.setIdToServer(submissionsModel.getIdToServer());
      allListModel.setTitle(submissionsModel.getTitle());
      allListModel.setSqlKey(submissionsModel.getSqlKey());
      allListModel.setLastUpdated(submissionsModel.getLastUpdated());
      // Every entry is tagged as an upload. Progress percentage and the submission date are not
      // copied.
      allListModel.setFormType(FormType.Upload);
      allListModels.add(allListModel);
    }
    return allListModels;
  }

  public void setSubmissionHistoryDaysLimit(int days) {
    editor.putInt(KEY_SUBMISSION_HISTORY_LIMIT, days);
    editor.commit();
  }

  public int getSubmissionHistoryDaysLimit() {
    // Falls back to 7 days when no limit has been set.
    return preferences.getInt(KEY_SUBMISSION_HISTORY_LIMIT, 7);
  }

  // Keeps only submissions made within the configured number of days.
  public List<SubmissionsModel> checkSubmissionHistoryDate(List<SubmissionsModel> submissionsModels) {
    List<SubmissionsModel> validModels = new ArrayList<>();
    for (SubmissionsModel model : submissionsModels) {
      // The limit is re-read for each entry. For example, with a 7-day limit an entry submitted on
      // day 1 expires on day 8: it is kept only while the current time is still before that.
      Calendar c = Calendar.getInstance();
      c.setTime(model.getDateSubmitted());
      c.add(Calendar.DATE, getSubmissionHistoryDaysLimit());
      Date validDataLimit = c.getTime();
      if (validDataLimit.after(new Date())) {
        validModels.add(model);
      }
    }
    return validModels;
  }

  public void saveSubmissionHistory(Submission submission) {
    SubmissionsModel submissionsModel = new SubmissionsModel();
    // New entries start as SAVED, with 100 percent progress and last updated set to now.
    submissionsModel.setUploadState(Submission.State.SAVED);
    submissionsModel.setIdToServer(submission.getIdToServer());
    submissionsModel.setSqlKey(submission.getSqlKey());
    submissionsModel.setTitle(submission.getForm().getTitle());
    submissionsModel.setDescription(submission.getForm().getDescription());
    submissionsModel.setProgressPercentage(100);
    submissionsModel.setLastUpdated(Calendar.getInstance().getTime());
    saveSubmissionListModel(submissionsModel);
  }
}
