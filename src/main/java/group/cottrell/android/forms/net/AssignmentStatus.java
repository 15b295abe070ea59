/*
 * Device assignment states parsed from the server; Unknown means none parsed yet.
 */
package group.cottrell.android.forms.net;

enum AssignmentStatus {
  NotAssigned, AssignmentPending, Assigned, Unknown;
}
