/*
 * Tracks which stored user of the active project is active. The user is cached in memory after the
 * first lookup, and the active flag moves when the user id is set or renamed. Level, user id and
 * device id are written to storage at once, while progressions live only in memory. Level changes
 * reach their listener whenever they happen.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.domain.ElteNixUuid
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import java.security.MessageDigest

/**
 * The active user of the project; user changes reach the listeners only after turnOnIdsRequest.
 */
internal class UserService(private val factory: ServicesFactory) : IUserService {
    private val users = factory.repository("users")
    private val uuids = factory.repository("elteNixUuid")
    private var user: User? = null
    private var idsRequest = false
    private var userIsChanged: ((User) -> Unit)? = null
    private var usersIdsForDelete: ((List<Long>) -> Unit)? = null
    private var levelIsChanged: (() -> Unit)? = null
    /**
     * Kept in memory only, so progressions last no longer than this object.
     */
    private val progressions = mutableMapOf<String, Pair<DTDStartProgressionEventParameters, Long>>()

    private fun projectUsers(): List<User> {
        val projectId = factory.stateManager.getActiveProject().idKey
        @Suppress("UNCHECKED_CAST")
        return users.getAll(User.columnsTypes, listOf(EventParam("projectId", SqlValue.Long(projectId)))) as List<User>
    }

    private fun save(u: User) = users.update(listOf(EventParam("_id", SqlValue.Long(u.idKey))), u)

    /**
     * Resolved once, in this order: the cached user, then the project's stored active user, then a
     * new active user with an empty id and level 0, which is inserted. The result is cached for
     * later reads.
     */
    override val activeUser: User
        get() = user ?: (projectUsers().firstOrNull { it.isActive }
            ?: User(factory.stateManager.getActiveProject().idKey, "", 0, true).also { users.insert(it) })
            .also { user = it }

    override var userLevel: Int
        get() = activeUser.level
        set(value) {
            val u = activeUser
            // An unchanged level is neither saved nor reported.
            if (u.level == value) return
            u.level = value
            save(u)
            levelIsChanged?.invoke()
        }

    override fun getUserId() = activeUser.userId

    override fun setUserId(userId: String) {
        val prev = activeUser
        // Setting the current id again changes nothing and calls no listener.
        if (prev.userId == userId) return
        prev.isActive = false
        save(prev)
        // An existing user with that id is reactivated and saved; otherwise a new active user with
        // level 0 is inserted. Either one becomes the cached user.
        user = projectUsers().firstOrNull { it.userId == userId }?.also { it.isActive = true; save(it) }
            ?: User(prev.projectId, userId, 0, true).also { users.insert(it) }
        if (idsRequest) userIsChanged?.invoke(prev)
    }

    override fun replaceUserId(fromUserId: String, toUserId: String): Boolean {
        // The active user is checked first, so the cached object itself is renamed; when no user
        // holds fromUserId, false is returned before anything changes.
        val holder = if (activeUser.userId == fromUserId) activeUser
        else projectUsers().firstOrNull { it.userId == fromUserId } ?: return false
        // Another user already holding toUserId is deleted, so afterwards only the holder carries
        // it. E.g. holder 'a' is inactive and the active user is 'b': replaceUserId('a', 'b')
        // deletes 'b', makes 'a' active under the id 'b', and reports the deleted user as the
        // previous one.
        val old = projectUsers().firstOrNull { it.userId == toUserId && it.idKey != holder.idKey }
        // When the deleted user was the active one, the renamed user takes its place.
        val activeReplaced = old != null && old.idKey == activeUser.idKey
        if (old != null) users.delete(listOf(EventParam("_id", SqlValue.Long(old.idKey))))
        if (activeReplaced) {
            holder.isActive = true
            user = holder
        }
        holder.userId = toUserId
        save(holder)
        if (old != null && idsRequest) {
            usersIdsForDelete?.invoke(listOf(old.idKey))
            if (activeReplaced) userIsChanged?.invoke(old)
        }
        return true
    }

    /**
     * The first stored uuid is used; when none exists, the device repository's eltenixUDID is
     * inserted and returned, so later calls give that same value.
     */
    override fun getDeviceId(): String =
        (uuids.getAll(ElteNixUuid.columnsTypes).firstOrNull() as ElteNixUuid?)?.uuid
            ?: factory.repositoryDI.deviceRepository.eltenixUDID.also { uuids.insert(ElteNixUuid(it)) }

    override fun getObfuscatedAccountId(): String {
        val userId = getUserId()
        // With an empty user id, the device id is returned unhashed.
        if (userId.isEmpty()) return getDeviceId()
        // Otherwise the id's UTF-8 bytes are hashed with SHA-256 and written as 64 lowercase hex
        // digits.
        return MessageDigest.getInstance("SHA-256").digest(userId.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    override fun startProgression(name: String, parameters: DTDStartProgressionEventParameters) {
        // Starting the same name again overwrites its earlier parameters and start time.
        progressions[name] = parameters to System.currentTimeMillis()
    }

    override fun finishProgression(name: String) = progressions.remove(name)

    override fun getInProgressData() = progressions.keys.toList()

    override fun turnOnIdsRequest() {
        idsRequest = true
    }

    override fun setUserIsChanged(listener: (prevUser: User) -> Unit) {
        userIsChanged = listener
    }

    override fun setUsersIdsForDelete(listener: (userIds: List<Long>) -> Unit) {
        usersIdsForDelete = listener
    }

    override fun setLevelIsChanged(listener: () -> Unit) {
        levelIsChanged = listener
    }
}
