package unnamed;

// index of a project's imports; nothing reads one yet
public class ImportIndex {
}
