// Stand-in for Google Play Games services' QuestUpdateListener (quests, a retired API). No quest
// event ever arrives here, and the code calls none of its methods.
package com.google.android.gms.games.quest;

public interface QuestUpdateListener {
}
