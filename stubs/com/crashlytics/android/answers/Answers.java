// Stand-in for the Answers kit (com.crashlytics.android.answers.Answers), which no registry serves:
// a kit with no calls of its own, registered with Fabric.with.
package com.crashlytics.android.answers;

public class Answers {
}
