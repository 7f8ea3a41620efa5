package Controller;

/**
 * A light's id with the priority it had when the queue was filled.
 */
class PriorityItem {
    private final int id;
    private final int priority;

    PriorityItem(int id, int priority) {
        this.id = id;
        this.priority = priority;
    }

    int getId() {
        return id;
    }

    int getPriority() {
        return priority;
    }
}
