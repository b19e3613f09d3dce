package unnamed;

// context of a scan's execution; nothing reads one yet
public class ExecutionContext {
}
